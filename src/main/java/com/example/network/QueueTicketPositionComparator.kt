/*
 * Orders QueueTicket objects by ascending positionIndex; equal positions compare as equal.
 */
package com.example.network

import com.example.model.QueueTicket

class QueueTicketPositionComparator : Comparator<QueueTicket> {
    override fun compare(a: QueueTicket, b: QueueTicket): Int {
        return compareValues(a.positionIndex, b.positionIndex)
    }
}
