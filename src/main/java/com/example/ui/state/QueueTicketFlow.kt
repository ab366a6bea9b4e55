/*
 * Presents a flow of queue ticket entity lists as a flow of QueueTicket lists, with each emitted
 * list passing through a QueueTicketCollector.
 */
package com.example.ui.state

import com.example.data.local.QueueTicketEntity
import com.example.model.QueueTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueueTicketFlow(private val flow: Flow<List<QueueTicketEntity>>) : Flow<List<QueueTicket>> {
    override suspend fun collect(collector: FlowCollector<List<QueueTicket>>) {
        // Every collect call re-subscribes to the wrapped flow, giving each collector its own
        // upstream collection.
        flow.collect(QueueTicketCollector(collector))
    }

}
