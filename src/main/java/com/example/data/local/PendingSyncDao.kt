/*
 * Keeps a queue of outgoing sync events: enqueue stores one, getPending and observePending list
 * them oldest first by createdAtMs, and incrementRetry adds one to retryCount in SQL without
 * reading the row first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingSyncDao {
    /**
     * REPLACE overwrites any existing row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(event: PendingSyncEventEntity)

    @Query("SELECT * FROM pending_sync_events ORDER BY createdAtMs ASC")
    suspend fun getPending(): List<PendingSyncEventEntity>

    @Query("SELECT * FROM pending_sync_events ORDER BY createdAtMs ASC")
    fun observePending(): Flow<List<PendingSyncEventEntity>>

    @Query("DELETE FROM pending_sync_events WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE pending_sync_events SET retryCount = retryCount + 1 WHERE id = :id")
    suspend fun incrementRetry(id: Long)
}
