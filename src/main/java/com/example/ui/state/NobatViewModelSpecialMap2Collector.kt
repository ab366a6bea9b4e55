package com.example.ui.state

import com.example.data.local.QueueTicketEntity
import com.example.model.QueueTicket
import kotlinx.coroutines.flow.FlowCollector

class NobatViewModelSpecialMap2Collector<T>(private val collector: FlowCollector<List<QueueTicket>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be lists of QueueTicketEntity. Order is kept, and an empty list stays empty.
        collector.emit((value as List<QueueTicketEntity>).map { it.toDomain() })
    }

}
