package com.example.network

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders entities by positionIndex, ascending; compareValues puts a null index before any non-null
 * one.
 */
class QueueTicketEntityPositionComparator : Comparator<com.example.data.local.QueueTicketEntity> {
    override fun compare(a: com.example.data.local.QueueTicketEntity, b: com.example.data.local.QueueTicketEntity): Int {
        return compareValues(a.positionIndex, b.positionIndex)
    }
}
