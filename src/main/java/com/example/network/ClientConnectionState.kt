/*
 * Enumerates the four states a client connection can be in, including an error state.
 */
package com.example.network

enum class ClientConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
