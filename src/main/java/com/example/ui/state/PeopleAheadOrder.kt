/*
 * Orders domain queue tickets by ascending position index, like the entity comparator.
 */
package com.example.ui.state

import com.example.model.QueueTicket

internal object PeopleAheadOrder : Comparator<QueueTicket> {
    override fun compare(a: QueueTicket, b: QueueTicket): Int = compareValues(a.positionIndex, b.positionIndex)
}
