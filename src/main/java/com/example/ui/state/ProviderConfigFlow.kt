/*
 * Presents a flow of nullable provider config entities as a flow of nullable ProviderConfig
 * values, with each element passing through a ProviderConfigCollector.
 */
package com.example.ui.state

import com.example.data.local.ProviderConfigEntity
import com.example.model.ProviderConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProviderConfigFlow(private val flow: Flow<ProviderConfigEntity?>) : Flow<ProviderConfig?> {
    override suspend fun collect(collector: FlowCollector<ProviderConfig?>) {
        // Every collect call re-subscribes to the wrapped flow, giving each collector its own
        // upstream collection.
        flow.collect(ProviderConfigCollector(collector))
    }

}
