/*
 * Ranked skill grades; fromRaw matches names case-insensitively and falls back to STANDARD for
 * null or unknown text.
 */
package com.example.model

enum class SkillLevel(val levelOrder: Int) {
    STANDARD(1),
    SENIOR(2),
    SPECIALIST(3),
    MASTER(4);

    companion object {
        fun fromRaw(raw: String?): SkillLevel =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: STANDARD
    }
}
