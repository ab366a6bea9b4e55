package com.example.ui.state

import com.example.data.local.SwapAuditEntity
import com.example.model.SwapAuditEntry
import kotlinx.coroutines.flow.FlowCollector

class NobatViewModelSpecialMap3Collector<T>(private val collector: FlowCollector<List<SwapAuditEntry>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be lists of SwapAuditEntity. Order is kept, and an empty list stays empty.
        collector.emit((value as List<SwapAuditEntity>).map { it.toDomain() })
    }

}
