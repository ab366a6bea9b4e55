/*
 * Destinations that a sync can go to: Firestore or an external webhook.
 */
package com.example.model

enum class SyncTarget {
    FIRESTORE,
    EXTERNAL_WEBHOOK
}
