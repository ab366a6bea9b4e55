/*
 * Keeps user settings in a Preferences DataStore and exposes them as one UserSettings flow,
 * filling in defaults for keys that were never written. Each setter is a separate edit
 * transaction, and settingsFlow emits a fresh snapshot after each commit. The turn guard threshold
 * is clamped to 1..5 both on write and on read. URL, token and name inputs are trimmed before they
 * are stored. The device id is created lazily by ensureDeviceId; until that runs, settingsFlow
 * reports it as blank.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.model.AppLanguage
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every method reaches storage through this one extension property, so they all share a single
 * DataStore instance backed by the file name given here.
 */
private val Context.nobatDataStore: DataStore<Preferences> by preferencesDataStore(name = "nobatyar_prefs")

class PreferencesRepository(private val context: Context) {

    // Runs again for each committed edit, so collectors see changes made through any of the
    // setters below.
    val settingsFlow: Flow<UserSettings> = context.nobatDataStore.data.map { p ->
        val device = p[Keys.DEVICE_ID].orEmpty()
        val lang = AppLanguage.fromCode(p[Keys.LANGUAGE])
        val dark = p[Keys.DARK_MODE] ?: false
        // Falls back to 2 when unset and clamps anything out of range, so a stored 9 reads as 5
        // and a stored 0 reads as 1.
        val guard = (p[Keys.TURN_GUARD] ?: 2).coerceIn(1, 5)
        val clientName = p[Keys.CLIENT_NAME].orEmpty()
        val apiUrl = p[Keys.EXTERNAL_API_URL].orEmpty()
        val webhookUrl = p[Keys.EXTERNAL_WEBHOOK_URL].orEmpty()
        val apiToken = p[Keys.EXTERNAL_API_TOKEN].orEmpty()
        val serviceCreated = p[Keys.SERVICE_CREATED] ?: false
        UserSettings(
            language = lang,
            darkMode = dark,
            turnGuardThreshold = guard,
            deviceId = device,
            clientDisplayName = clientName,
            externalApiBaseUrl = apiUrl,
            externalWebhookUrl = webhookUrl,
            externalApiToken = apiToken,
            serviceCreated = serviceCreated,
        )
    }

    suspend fun setServiceCreated(created: Boolean) {
        context.nobatDataStore.edit { it[Keys.SERVICE_CREATED] = created }
    }

    // Returns the stored device id, creating a 12-character one when none is set yet.
    suspend fun ensureDeviceId(): String {
        // Assigned inside the edit block, because edit returns the whole Preferences snapshot
        // rather than the lambda's value.
        var id = ""
        context.nobatDataStore.edit { prefs ->
            val existing = prefs[Keys.DEVICE_ID]
            // A whitespace-only id counts as missing and is replaced.
            if (existing.isNullOrBlank()) {
                // Doing the read, check and write inside one edit makes them atomic, so two
                // concurrent callers end up with the same id. A random UUID string such as
                // "3f2a9c1b-7d4e-..." becomes "3f2a9c1b-7d4", which is eight hex digits, a hyphen
                // and three more.
                val created = UUID.randomUUID().toString().take(12)
                prefs[Keys.DEVICE_ID] = created
                id = created
            } else {
                id = existing
            }
        }
        return id
    }

    suspend fun setLanguage(language: AppLanguage) {
        // Saves the code string, and settingsFlow maps it back through AppLanguage.fromCode.
        context.nobatDataStore.edit { it[Keys.LANGUAGE] = language.code }
    }

    suspend fun setDarkMode(enabled: Boolean) {
        context.nobatDataStore.edit { it[Keys.DARK_MODE] = enabled }
    }

    suspend fun saveConnectorAndGuardSettings(
        turnGuardThreshold: Int,
        externalApiBaseUrl: String,
        externalWebhookUrl: String,
        externalApiToken: String,
    ) {
        // All four values are committed in a single edit, so an observer never sees a mix of old
        // and new connector settings.
        context.nobatDataStore.edit { p ->
            p[Keys.TURN_GUARD] = turnGuardThreshold.coerceIn(1, 5)
            p[Keys.EXTERNAL_API_URL] = externalApiBaseUrl.trim()
            p[Keys.EXTERNAL_WEBHOOK_URL] = externalWebhookUrl.trim()
            p[Keys.EXTERNAL_API_TOKEN] = externalApiToken.trim()
        }
    }

    suspend fun saveClientDisplayName(name: String) {
        context.nobatDataStore.edit { it[Keys.CLIENT_NAME] = name.trim() }
    }

    // The string names are the keys as they exist in the stored file. Renaming one makes any value
    // already saved under it unreachable, and it then reads back as its default.
    private object Keys {
        val LANGUAGE = stringPreferencesKey("app_language")
        val DARK_MODE = booleanPreferencesKey("dark_mode")
        val TURN_GUARD = intPreferencesKey("turn_guard_threshold")
        val DEVICE_ID = stringPreferencesKey("client_device_id")
        val CLIENT_NAME = stringPreferencesKey("client_display_name")
        val EXTERNAL_API_URL = stringPreferencesKey("external_api_url")
        val EXTERNAL_WEBHOOK_URL = stringPreferencesKey("external_webhook_url")
        val EXTERNAL_API_TOKEN = stringPreferencesKey("external_api_token")
        val SERVICE_CREATED = booleanPreferencesKey("provider_service_created")
    }
}
