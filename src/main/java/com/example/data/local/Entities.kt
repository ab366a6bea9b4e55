/*
 * Converts a QueueTicket into its QueueTicketEntity row, copying each field unchanged except
 * status, which is written as its enum constant's name, so renaming a constant changes the stored
 * text.
 */
package com.example.data.local

import com.example.model.QueueTicket

fun QueueTicket.toEntity(): QueueTicketEntity {
    return QueueTicketEntity(
        ticketId = this.ticketId,
        ticketNumber = this.ticketNumber,
        clientDeviceId = this.clientDeviceId,
        clientName = this.clientName,
        positionIndex = this.positionIndex,
        status = this.status.name,
        note = this.note,
        targetDeskLabel = this.targetDeskLabel,
        priorityLevel = this.priorityLevel,
        swapCount = this.swapCount,
        joinedAtMs = this.joinedAtMs,
        calledAtMs = this.calledAtMs,
        completedAtMs = this.completedAtMs
    )
}
