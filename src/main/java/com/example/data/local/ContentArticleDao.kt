/*
 * Declares Room access to content_articles: a live sorted list, a row count, and a bulk insert
 * that overwrites rows with the same key.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * نقطه دسترسی (DAO) برای محتوای آموزشی محلی.
 */
@Dao
interface ContentArticleDao {
    /**
     * Rows whose bundled flag is false (0) sort first, then shorter read times come before longer
     * ones.
     */
    @Query("SELECT * FROM content_articles ORDER BY isBundledOffline ASC, readTimeMinutes ASC")
    fun observeArticles(): Flow<List<ContentArticleEntity>>

    @Query("SELECT COUNT(*) FROM content_articles")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(articles: List<ContentArticleEntity>)
}
