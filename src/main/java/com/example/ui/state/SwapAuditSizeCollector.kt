package com.example.ui.state

import kotlinx.coroutines.flow.FlowCollector

class SwapAuditSizeCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null or non-list values throw; a three-item list emits 3.
        downstream.emit((value as List<*>).size)
    }
}
