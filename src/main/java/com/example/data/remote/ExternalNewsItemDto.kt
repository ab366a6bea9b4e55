/*
 * Holds one news item with paired Fa and En text; the defaults are empty strings, and 2 for
 * readTimeMinutes.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExternalNewsItemDto(
    val id: String = "",
    val titleFa: String = "",
    val titleEn: String = "",
    val summaryFa: String = "",
    val summaryEn: String = "",
    val bodyFa: String = "",
    val bodyEn: String = "",
    val readTimeMinutes: Int = 2,
    val publishedDateLabel: String = ""
)
