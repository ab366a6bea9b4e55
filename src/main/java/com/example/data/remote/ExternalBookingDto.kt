/*
 * Holds one booking record; every field has a default when constructed.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExternalBookingDto(
    val id: String = "",
    val clientName: String = "",
    val note: String = "",
    val priority: Int = 0
)
