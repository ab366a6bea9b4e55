package com.example.ui.state

import com.example.data.local.SwapAuditEntity
import com.example.model.SwapAuditEntry
import kotlinx.coroutines.flow.FlowCollector

class SwapAuditEntryCollector(private val collector: FlowCollector<List<SwapAuditEntry>>) : FlowCollector<List<SwapAuditEntity>> {
    override suspend fun emit(value: List<SwapAuditEntity>) {
        // Order is kept, and an empty list stays empty.
        collector.emit(value.map { it.toDomain() })
    }

}
