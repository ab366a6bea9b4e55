package com.example.model

enum class TicketStatus {
    WAITING,
    CALLED,
    SERVING,
    COMPLETED,
    SKIPPED,
    NO_SHOW,
    CANCELLED;

    /**
     * Every status is either active or terminal, never both; together the two sets cover all seven
     * values.
     */
    val isActiveQueue: Boolean
        get() = this == WAITING || this == CALLED || this == SERVING

    val isTerminal: Boolean
        get() = this == COMPLETED || this == SKIPPED || this == NO_SHOW || this == CANCELLED

    companion object {
        /** Matches by name ignoring case; unknown or null strings fall back to WAITING. */
        fun fromRaw(raw: String?): TicketStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: WAITING
    }
}
