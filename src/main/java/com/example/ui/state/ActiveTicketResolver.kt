package com.example.ui.state

internal object ActiveTicketResolver {
    /**
     * This device's active ticket first, then its latest ticket, then the cloud one.
     */
    fun resolve(snap: List<com.example.model.QueueTicket>, devId: String, cloudTicket: com.example.model.QueueTicket?): com.example.model.QueueTicket? =
        snap.firstOrNull { it.clientDeviceId == devId && it.status.isActiveQueue }
            ?: snap.lastOrNull { it.clientDeviceId == devId }
            ?: cloudTicket
}
