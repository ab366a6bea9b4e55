package com.example.ui.state

import com.example.data.local.ProviderConfigEntity
import com.example.model.ProviderConfig
import kotlinx.coroutines.flow.FlowCollector

class ProviderConfigCollector(private val collector: FlowCollector<ProviderConfig?>) : FlowCollector<ProviderConfigEntity?> {
    /**
     * This suspends until the wrapped collector's emit returns, so a slow downstream holds up the
     * source flow.
     */
    override suspend fun emit(value: ProviderConfigEntity?) {
        // A null entity emits null downstream.
        collector.emit(value?.toDomain())
    }

}
