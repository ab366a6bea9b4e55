package com.example.data.local

import com.example.model.QueueTicket
import com.example.model.TicketStatus

data class QueueTicketEntity(
    val ticketId: String,
    val ticketNumber: Int,
    val clientDeviceId: String,
    val clientName: String,
    val positionIndex: Int,
    val status: String,
    val note: String = "",
    val targetDeskLabel: String = "",
    val priorityLevel: Int = 0,
    val swapCount: Int = 0,
    val joinedAtMs: Long,
    val calledAtMs: Long? = null,
    val completedAtMs: Long? = null
) {
    /**
     * Copies every field unchanged except status, whose stored string goes through
     * TicketStatus.fromRaw to become a TicketStatus.
     */
    fun toDomain(): QueueTicket = QueueTicket(
        ticketId = ticketId,
        ticketNumber = ticketNumber,
        clientDeviceId = clientDeviceId,
        clientName = clientName,
        positionIndex = positionIndex,
        status = TicketStatus.fromRaw(status),
        note = note,
        targetDeskLabel = targetDeskLabel,
        priorityLevel = priorityLevel,
        swapCount = swapCount,
        joinedAtMs = joinedAtMs,
        calledAtMs = calledAtMs,
        completedAtMs = completedAtMs
    )
}
