package com.example.ui.state

internal object EstimatedWaitCalculator {
    fun estimate(ahead: Int, localProv: com.example.model.ProviderConfig?, cloudProv: com.example.model.DiscoveredProvider?): Int {
        // Local setting first, then cloud, else 5; e.g. 3 ahead × 5 = 15 minutes.
        val avgServiceMins = localProv?.avgServiceMinutes
            ?: cloudProv?.avgServiceMinutes
            ?: 5
        return ahead * avgServiceMins
    }
}
