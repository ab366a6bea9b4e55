/*
 * Declares GET calls whose whole address comes from the @Url argument, each decoding a JSON array
 * response into a DTO list.
 */
package com.example.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface ExternalQueueService {
    @GET
    suspend fun fetchOnlineBookings(
        @Url url: String,
        @Header("Authorization") authHeader: String?
    ): List<ExternalBookingDto>

    @GET
    suspend fun fetchOnlineNews(@Url url: String): List<ExternalNewsItemDto>
}
