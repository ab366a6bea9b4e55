package com.example.ui.state

import com.example.model.QueueTicket
import com.example.model.TicketStatus

// Number of waiting tickets ahead of the user's ticket; 0 when there is no ticket or it is already called or serving.
internal suspend fun countPeopleAhead(snap: List<QueueTicket>, mine: QueueTicket?): Int = if (mine == null) {
    0
} else if (mine.status == TicketStatus.CALLED || mine.status == TicketStatus.SERVING) {
    0
} else {
    val sortedWaiting = snap.filter { it.status == TicketStatus.WAITING }.sortedWith(PeopleAheadOrder)
    val idx = sortedWaiting.indexOfFirst { it.ticketId == mine.ticketId }
    // The zero-based index equals the count of waiting tickets ahead, so index 2 means two. A
    // ticket missing from the waiting list counts as 0.
    if (idx >= 0) idx else 0
}
