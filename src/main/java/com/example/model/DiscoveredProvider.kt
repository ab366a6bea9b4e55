/*
 * Immutable value record describing one provider's queue state, service details, network host and
 * port, plus optional desk list and cloud identifiers.
 */
package com.example.model

/**
 * Trailing fields have defaults, so callers can build an entry without desk or cloud data;
 * equality and copy cover every field.
 */
data class DiscoveredProvider(
    val hostUuid: String,
    val joinCode: String,
    val shortTag: String,
    val serviceName: String,
    val category: String,
    val locationTag: String,
    val skillLevel: SkillLevel,
    val avgServiceMinutes: Int,
    val waitingCount: Int,
    val acceptingTickets: Boolean,
    val hostIp: String,
    val port: Int,
    val multiDeskEnabled: Boolean = false,
    val desks: List<ServiceDesk> = emptyList(),
    val isOnlineCloud: Boolean = false,
    val cloudProviderDocId: String = "",
    val cloudOwnerUid: String = ""
)
