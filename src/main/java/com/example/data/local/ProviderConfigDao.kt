/*
 * Room DAO for a single provider configuration row, always addressed as id 1. It offers a live
 * flow, a one-shot read, and an upsert.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProviderConfigDao {
    @Query("SELECT * FROM provider_configs WHERE id = 1 LIMIT 1")
    fun observeConfig(): Flow<ProviderConfigEntity?>

    @Query("SELECT * FROM provider_configs WHERE id = 1 LIMIT 1")
    suspend fun getConfig(): ProviderConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveConfig(config: ProviderConfigEntity)
}
