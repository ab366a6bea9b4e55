/*
 * Turns a Firestore provider document into the app's DiscoveredProvider. Firestore fills this
 * class by field name, then toDiscoveredProvider clamps the counts and marks the result as a cloud
 * entry tied to its document id and owner.
 */
package com.example.data.remote

import com.example.model.DiscoveredProvider
import com.example.model.SkillLevel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor Firestore needs.
 * Stored fields with no matching property are ignored instead of failing the read.
 */
@IgnoreExtraProperties
data class FirestoreProviderDto(
    val ownerUid: String = "",
    val hostUuid: String = "",
    val joinCode: String = "000000",
    val shortTag: String = "#000",
    val serviceName: String = "",
    val category: String = "",
    val locationTag: String = "",
    val skillLevel: String = "STANDARD",
    val avgServiceMinutes: Long = 5,
    val waitingCount: Long = 0,
    val servedCount: Long = 0,
    val acceptingTickets: Boolean = true,
    val hotspotHint: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
) {
    /**
     * Each Long count becomes an Int before clamping, so a stored avgServiceMinutes of 0 yields 1
     * and a waitingCount of -3 yields 0. servedCount, hotspotHint and both timestamps are not
     * carried over.
     */
    fun toDiscoveredProvider(docId: String): DiscoveredProvider = DiscoveredProvider(
        hostUuid = hostUuid,
        joinCode = joinCode,
        shortTag = shortTag,
        serviceName = serviceName,
        category = category,
        locationTag = locationTag,
        skillLevel = SkillLevel.fromRaw(skillLevel),
        avgServiceMinutes = avgServiceMinutes.toInt().coerceAtLeast(1),
        waitingCount = waitingCount.toInt().coerceAtLeast(0),
        acceptingTickets = acceptingTickets,
        hostIp = "",
        port = 0,
        isOnlineCloud = true,
        cloudProviderDocId = docId,
        cloudOwnerUid = ownerUid,
    )
}
