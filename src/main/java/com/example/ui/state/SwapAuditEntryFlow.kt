/*
 * Exposes a flow of swap audit entity lists as a flow of SwapAuditEntry lists. Each collect call
 * runs upstream once through a SwapAuditEntryCollector.
 */
package com.example.ui.state

import com.example.data.local.SwapAuditEntity
import com.example.model.SwapAuditEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SwapAuditEntryFlow(
    private val upstream: Flow<List<SwapAuditEntity>>
) : Flow<List<SwapAuditEntry>> {
    override suspend fun collect(collector: FlowCollector<List<SwapAuditEntry>>) {
        upstream.collect(SwapAuditEntryCollector(collector))
    }
}
