/*
 * Turns a flow of lists into a flow of their sizes. Each collect call collects upstream once
 * through SwapAuditSizeCollector.
 */
package com.example.ui.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SwapAuditSizeFlow(
    private val upstream: Flow<List<*>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SwapAuditSizeCollector(collector))
    }
}
