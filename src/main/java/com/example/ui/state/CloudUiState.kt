package com.example.ui.state

/**
 * A generic sealed interface for representing the UI state of an asynchronous operation.
 */
sealed interface CloudUiState<out T> {
    /**
     * Represents the loading state.
     */
    data object Loading : CloudUiState<Nothing>

    /**
     * Represents a successful state with the loaded data.
     */
    data class Success<T>(val data: T) : CloudUiState<T>

    /**
     * Represents an error state with a descriptive error message.
     */
    data class Error(val message: String) : CloudUiState<Nothing>
}
