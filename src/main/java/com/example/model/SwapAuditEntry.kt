/*
 * Record of one queue swap: both client names, the winner's old and new positions, and its time.
 */
package com.example.model

data class SwapAuditEntry(
    val id: Long = 0L,
    val winnerName: String,
    val loserName: String,
    val oldWinnerPos: Int,
    val newWinnerPos: Int,
    val timestampMs: Long
)
