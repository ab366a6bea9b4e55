/*
 * Orders QueueTicketEntity objects by ascending positionIndex through compareValues, comparing
 * that field alone.
 */
package com.example.network

import com.example.data.local.QueueTicketEntity

class QueueTicketEntityPositionComparator : Comparator<QueueTicketEntity> {
    override fun compare(a: QueueTicketEntity, b: QueueTicketEntity): Int {
        return compareValues(a.positionIndex, b.positionIndex)
    }
}
