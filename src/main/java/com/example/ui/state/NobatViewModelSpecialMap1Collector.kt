package com.example.ui.state

import com.example.data.local.ProviderConfigEntity
import com.example.model.ProviderConfig
import kotlinx.coroutines.flow.FlowCollector

class NobatViewModelSpecialMap1Collector<T>(private val collector: FlowCollector<ProviderConfig?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be ProviderConfigEntity or null, and a null entity emits null downstream.
        collector.emit((value as ProviderConfigEntity?)?.toDomain())
    }

}
