/*
 * Immutable record of one client's place in the queue: status, position, priority, swap count and
 * millisecond timestamps, where the call and completion times stay null by default.
 */
package com.example.model

data class QueueTicket(
    val ticketId: String,
    val ticketNumber: Int,
    val clientDeviceId: String,
    val clientName: String,
    val positionIndex: Int,
    val status: TicketStatus,
    val note: String = "",
    val targetDeskLabel: String = "",
    val priorityLevel: Int = 0,
    val swapCount: Int = 0,
    val joinedAtMs: Long,
    val calledAtMs: Long? = null,
    val completedAtMs: Long? = null
)
