package com.example.data.remote

/**
 * Firestore operation named in error reports; `value` is the text logged as operationType.
 */
enum class OperationType(val value: String) {
    LIST("list"),
    WRITE("write"),
    CREATE("create")
}
