package com.example.ui.state

import com.example.data.local.QueueTicketEntity
import com.example.model.QueueTicket
import kotlinx.coroutines.flow.FlowCollector

class QueueTicketCollector(private val collector: FlowCollector<List<QueueTicket>>) : FlowCollector<List<QueueTicketEntity>> {
    override suspend fun emit(value: List<QueueTicketEntity>) {
        // Order is kept, and an empty list stays empty.
        collector.emit(value.map { it.toDomain() })
    }

}
