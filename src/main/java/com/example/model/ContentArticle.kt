/*
 * Article record with each text in FA and EN forms, plus category, read time, offline flag and
 * date label.
 */
package com.example.model

data class ContentArticle(
    val articleId: String,
    val titleFa: String,
    val titleEn: String,
    val summaryFa: String,
    val summaryEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val category: ArticleCategory,
    val readTimeMinutes: Int,
    val isBundledOffline: Boolean,
    val publishedDateLabel: String
)
