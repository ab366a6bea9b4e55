package com.example.data.local

import com.example.model.ProviderConfig
import com.example.model.ServiceDeskCodec
import com.example.model.SkillLevel

/**
 * id defaults to 1, and the optional settings default to false, empty strings or the JSON text
 * "[]".
 */
data class ProviderConfigEntity(
    val id: Int = 1,
    val hostUuid: String,
    val joinCode: String,
    val shortTag: String,
    val serviceName: String,
    val category: String,
    val locationTag: String,
    val skillLevel: String,
    val avgServiceMinutes: Int,
    val acceptingTickets: Boolean,
    val multiDeskEnabled: Boolean = false,
    val desksJson: String = "[]",
    val hotspotSsid: String = "",
    val hotspotPassword: String = "",
    val externalApiBaseUrl: String = "",
    val externalWebhookUrl: String = "",
    val externalApiToken: String = ""
) {
    /**
     * skillLevel goes through SkillLevel.fromRaw and desksJson through ServiceDeskCodec.fromJson,
     * so those two decide the result for unexpected or malformed stored text.
     */
    fun toDomain(): ProviderConfig = ProviderConfig(
        hostUuid = hostUuid,
        joinCode = joinCode,
        shortTag = shortTag,
        serviceName = serviceName,
        category = category,
        locationTag = locationTag,
        skillLevel = SkillLevel.fromRaw(skillLevel),
        avgServiceMinutes = avgServiceMinutes,
        acceptingTickets = acceptingTickets,
        multiDeskEnabled = multiDeskEnabled,
        desks = ServiceDeskCodec.fromJson(desksJson),
        hotspotSsid = hotspotSsid,
        hotspotPassword = hotspotPassword,
        externalApiBaseUrl = externalApiBaseUrl,
        externalWebhookUrl = externalWebhookUrl,
        externalApiToken = externalApiToken
    )
}
