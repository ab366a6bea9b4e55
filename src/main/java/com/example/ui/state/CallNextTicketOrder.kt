/*
 * Sorts stored queue ticket entities by ascending position index, lowest first.
 */
package com.example.ui.state

import com.example.data.local.QueueTicketEntity

internal object CallNextTicketOrder : Comparator<QueueTicketEntity> {
    override fun compare(a: QueueTicketEntity, b: QueueTicketEntity): Int = compareValues(a.positionIndex, b.positionIndex)
}
