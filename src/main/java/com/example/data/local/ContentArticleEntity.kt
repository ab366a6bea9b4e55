/*
 * Room row for one article with Persian and English text, plus its conversion to the
 * ContentArticle domain model, where the stored category string becomes an ArticleCategory.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.ArticleCategory
import com.example.model.ContentArticle

/**
 * مقالهٔ محتوای محلی — فارسی/انگلیسی + بدنهٔ کامل برای مطالعه آفلاین.
 */
@Entity(tableName = "content_articles")
data class ContentArticleEntity(
    @PrimaryKey val articleId: String,
    val titleFa: String,
    val titleEn: String,
    val summaryFa: String,
    val summaryEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val category: String,
    val readTimeMinutes: Int,
    val isBundledOffline: Boolean,
    val publishedDateLabel: String
) {
    fun toDomain(): ContentArticle {
        // The match is exact against enum constant names, so a value that matches none, such as
        // "education" in the wrong case, falls back to EDUCATION.
        val cat = ArticleCategory.entries.find { it.name == category } ?: ArticleCategory.EDUCATION
        return ContentArticle(
            articleId = articleId,
            titleFa = titleFa,
            titleEn = titleEn,
            summaryFa = summaryFa,
            summaryEn = summaryEn,
            bodyFa = bodyFa,
            bodyEn = bodyEn,
            category = cat,
            readTimeMinutes = readTimeMinutes,
            isBundledOffline = isBundledOffline,
            publishedDateLabel = publishedDateLabel
        )
    }
}
