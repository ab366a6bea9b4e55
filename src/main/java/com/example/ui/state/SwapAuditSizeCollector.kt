/*
 * Forwards only the size of each received list, whatever its element type, to the wrapped
 * collector.
 */
package com.example.ui.state

import kotlinx.coroutines.flow.FlowCollector

class SwapAuditSizeCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // A three-item list emits 3.
        downstream.emit(value.size)
    }
}
