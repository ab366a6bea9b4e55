package com.example.ui.state

/**
 * Sorts tickets ascending by positionIndex, so the lowest index is called first.
 */
internal object CallNextTicketOrder : Comparator<com.example.data.local.QueueTicketEntity> {
    override fun compare(a: com.example.data.local.QueueTicketEntity, b: com.example.data.local.QueueTicketEntity): Int = compareValues(a.positionIndex, b.positionIndex)
}
