/*
 * Holds a ticket document read from Firestore, with fields named after the keys
 * createRemoteOnlineTicket writes.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The defaults give Firestore a no-argument constructor, and stored fields without a matching
 * property are ignored.
 */
@IgnoreExtraProperties
data class FirestoreTicketDto(
    val providerOwnerUid: String = "",
    val clientUid: String = "",
    val clientName: String = "",
    val ticketNumber: Long = 1,
    val positionIndex: Long = 0,
    val status: String = "WAITING",
    val swapCount: Long = 0,
    val note: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
