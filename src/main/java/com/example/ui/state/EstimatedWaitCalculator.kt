/*
 * Estimates wait minutes as the number of people ahead times the average service time.
 */
package com.example.ui.state

import com.example.model.DiscoveredProvider
import com.example.model.ProviderConfig

internal object EstimatedWaitCalculator {
    fun estimate(ahead: Int, localProv: ProviderConfig?, cloudProv: DiscoveredProvider?): Int {
        // Local config wins over cloud; with neither, the default 5 makes 3 ahead give 15.
        val avgServiceMins = localProv?.avgServiceMinutes
            ?: cloudProv?.avgServiceMinutes
            ?: 5
        return ahead * avgServiceMins
    }
}
