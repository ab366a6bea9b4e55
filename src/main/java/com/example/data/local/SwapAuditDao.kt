/*
 * Inserts swap audit records and streams recent ones as a Flow.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

interface SwapAuditDao {
    suspend fun insert(entry: SwapAuditEntity)

    fun observeRecentSwaps(): Flow<List<SwapAuditEntity>>
}
