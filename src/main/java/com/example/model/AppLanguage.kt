package com.example.model

/**
 * App display language; `code` is what settings store. Unknown or missing codes read as FA.
 */
enum class AppLanguage(val code: String) {
    FA("fa"),
    EN("en");

    companion object {
        fun fromCode(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: FA
    }
}
