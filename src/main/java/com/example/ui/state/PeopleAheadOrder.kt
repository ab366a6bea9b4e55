package com.example.ui.state

internal object PeopleAheadOrder : Comparator<com.example.model.QueueTicket> {
    /**
     * Sorts tickets ascending by positionIndex; equal indexes compare as equal.
     */
    override fun compare(a: com.example.model.QueueTicket, b: com.example.model.QueueTicket): Int = compareValues(a.positionIndex, b.positionIndex)
}
