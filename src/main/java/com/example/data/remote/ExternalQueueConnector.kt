/*
 * Sends outbound webhook events and pulls bookings and news from an external HTTP service, running
 * all network work on the IO dispatcher. The webhook goes out as a direct OkHttp POST, while both
 * pulls are Retrofit GETs whose JSON arrays Moshi decodes into DTO lists. All three calls share
 * one OkHttpClient and its timeouts. Each method returns a Result rather than throwing: blank
 * input fails before any request, and a caught Exception becomes a failure.
 */
package com.example.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Lightweight integration bridge: HTTP POST/GET with JSON for outbound webhooks and pull of online booking rows.
 */
class ExternalQueueConnector {

    /**
     * Used directly by the webhook POST and, through Retrofit, by both GETs; connecting may take
     * up to 8 s and each read up to 10 s.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("https://localhost/")
        .client(okHttp)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    private val service = retrofit.create(ExternalQueueService::class.java)

    suspend fun postWebhookEvent(
        webhookUrl: String,
        bearerToken: String,
        payloadJson: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        if (webhookUrl.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("Webhook URL is empty"))
        }
        try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val req = Request.Builder()
                .url(webhookUrl.trim())
                .post(payloadJson.toRequestBody(mediaType))
            // With a blank token, no Authorization header is sent, rather than a bare "Bearer "
            // value.
            if (bearerToken.isNotBlank()) {
                req.addHeader("Authorization", "Bearer ${bearerToken.trim()}")
            }
            // use closes the response on every path; a non-2xx status becomes a failure with its
            // code, so a 404 gives "Webhook HTTP 404".
            okHttp.newCall(req.build()).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(IllegalStateException("Webhook HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Expects baseUrl like `https://host/api/v1` and GET `/bookings` returning JSON array. */
    suspend fun pullOnlineBookings(
        apiBaseUrl: String,
        bearerToken: String
    ): Result<List<ExternalBookingDto>> = withContext(Dispatchers.IO) {
        if (apiBaseUrl.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("External API URL is empty"))
        }
        try {
            val url = apiBaseUrl.trimEnd('/') + "/bookings"
            // A blank token gives null here, and Retrofit then leaves the Authorization header
            // out.
            val auth = bearerToken.takeIf { it.isNotBlank() }?.let { "Bearer ${it.trim()}" }
            Result.success(service.fetchOnlineBookings(url, auth))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Optional GET … /news returning a JSON array; fails when no endpoint is configured. */
    suspend fun fetchOnlineArticlesIfConfigured(apiBaseUrl: String): Result<List<ExternalNewsItemDto>> =
        withContext(Dispatchers.IO) {
            if (apiBaseUrl.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("No external news endpoint configured"))
            }
            try {
                // Uses the same slash trimming as the bookings pull, but this request never sends
                // an Authorization header.
                Result.success(service.fetchOnlineNews(apiBaseUrl.trimEnd('/') + "/news"))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
