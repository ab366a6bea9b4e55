/*
 * Stores one swap between two named clients with the winner's old and new positions and a
 * timestamp, mapped field by field to SwapAuditEntry.
 */
package com.example.data.local

import com.example.model.SwapAuditEntry

data class SwapAuditEntity(
    val id: Long = 0L,
    val winnerName: String,
    val loserName: String,
    val oldWinnerPos: Int,
    val newWinnerPos: Int,
    val timestampMs: Long
) {
    fun toDomain(): SwapAuditEntry = SwapAuditEntry(
        id = id,
        winnerName = winnerName,
        loserName = loserName,
        oldWinnerPos = oldWinnerPos,
        newWinnerPos = newWinnerPos,
        timestampMs = timestampMs
    )
}
