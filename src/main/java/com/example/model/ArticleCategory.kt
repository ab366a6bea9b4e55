package com.example.model

/**
 * Stored in content_articles.category by constant name.
 */
enum class ArticleCategory {
    WELLNESS,
    EDUCATION,
    DAILY_NEWS
}
