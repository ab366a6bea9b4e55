/*
 * Converts a provider's join details to and from QR text, and draws that text as a bitmap.
 * buildJoinPayload writes one flat JSON object; parseJoinPayload reads the same keys back and
 * accepts only text with the matching type, a join code, a host IP and a positive port, filling
 * other fields with defaults. The keys on both sides must stay in step.
 */
package com.example.network

import android.graphics.Bitmap
import android.graphics.Color
import com.example.model.DiscoveredProvider
import com.example.model.ProviderConfig
import com.example.model.SkillLevel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/**
 * The join QR: a JSON object typed [JOIN_TYPE] carrying what a client needs to reach a host
 * (address, port, join code) and to list it.
 */
object QrCodeUtils {
    private const val JOIN_TYPE = "NOBAT_JOIN"

    /**
     * skillLevel is written by enum name and read back through SkillLevel.fromRaw; waitingCount is
     * not written, and the parser sets it to 0.
     */
    fun buildJoinPayload(config: ProviderConfig, ip: String, port: Int): String = JSONObject().apply {
        put("type", JOIN_TYPE)
        put("hostUuid", config.hostUuid)
        put("joinCode", config.joinCode)
        put("shortTag", config.shortTag)
        put("serviceName", config.serviceName)
        put("category", config.category)
        put("locationTag", config.locationTag)
        put("skillLevel", config.skillLevel.name)
        put("avgServiceMinutes", config.avgServiceMinutes)
        put("acceptingTickets", config.acceptingTickets)
        put("hostIp", ip)
        put("port", port)
    }.toString()

    /** The provider a join payload points at, or null for any other text. */
    fun parseJoinPayload(raw: String): DiscoveredProvider? {
        // Surrounding whitespace is trimmed; text that isn't a JSON object returns null instead of
        // throwing.
        val json = try {
            JSONObject(raw.trim())
        } catch (_: Exception) {
            return null
        }
        val joinCode = json.optString("joinCode")
        val hostIp = json.optString("hostIp")
        // A missing or non-numeric port becomes 0, which the check below rejects.
        val port = json.optInt("port", 0)
        // For example a payload with the right type and join code but port 0, or with an empty
        // hostIp, returns null.
        if (json.optString("type") != JOIN_TYPE || joinCode.isBlank() || hostIp.isBlank() || port <= 0) return null
        // Missing optional fields fall back: hostUuid to the join code, avgServiceMinutes to 5,
        // acceptingTickets to true; blank strings elsewhere.
        return DiscoveredProvider(
            hostUuid = json.optString("hostUuid", joinCode),
            joinCode = joinCode,
            shortTag = json.optString("shortTag"),
            serviceName = json.optString("serviceName"),
            category = json.optString("category"),
            locationTag = json.optString("locationTag"),
            skillLevel = SkillLevel.fromRaw(json.optString("skillLevel")),
            avgServiceMinutes = json.optInt("avgServiceMinutes", 5),
            waitingCount = 0,
            acceptingTickets = json.optBoolean("acceptingTickets", true),
            hostIp = hostIp,
            port = port
        )
    }

    fun generateQrBitmap(payload: String, size: Int): Bitmap {
        // UTF-8 keeps non-ASCII service names intact; the margin sets a quiet zone of one module.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        // The bitmap takes the matrix's own width and height, not size itself.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
        val w = matrix.width
        val h = matrix.height
        // Index it maps to column it % w and row it / w, the row-major order setPixels reads with
        // stride w; with w = 200, index 405 is column 5, row 2.
        val pixels = IntArray(w * h) { if (matrix[it % w, it / w]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }
}
