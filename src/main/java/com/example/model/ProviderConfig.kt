/*
 * Immutable settings for one service provider's queue, including optional desk, hotspot and
 * external integration fields.
 */
package com.example.model

/**
 * The first eight parameters are required; tickets default to accepted and multi-desk to off.
 */
data class ProviderConfig(
    val hostUuid: String,
    val joinCode: String,
    val shortTag: String,
    val serviceName: String,
    val category: String,
    val locationTag: String,
    val skillLevel: SkillLevel,
    val avgServiceMinutes: Int,
    val acceptingTickets: Boolean = true,
    val multiDeskEnabled: Boolean = false,
    val desks: List<ServiceDesk> = emptyList(),
    val hotspotSsid: String = "",
    val hotspotPassword: String = "",
    val externalApiBaseUrl: String = "",
    val externalWebhookUrl: String = "",
    val externalApiToken: String = ""
)
