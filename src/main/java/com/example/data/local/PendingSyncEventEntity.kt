/*
 * Room entity for the pending_sync_events table, with ids assigned by the database and a creation
 * timestamp taken at construction.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_sync_events")
data class PendingSyncEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val target: String,
    val eventType: String,
    val payloadJson: String,
    val retryCount: Int = 0,
    val createdAtMs: Long = System.currentTimeMillis()
)
