/*
 * Finds this device's ticket: its first active snapshot ticket, else its latest one, else the
 * cloud ticket.
 */
package com.example.ui.state

import com.example.model.QueueTicket

internal object ActiveTicketResolver {
    fun resolve(snap: List<QueueTicket>, devId: String, cloudTicket: QueueTicket?): QueueTicket? =
        snap.firstOrNull { it.clientDeviceId == devId && it.status.isActiveQueue }
            ?: snap.lastOrNull { it.clientDeviceId == devId }
            ?: cloudTicket
}
