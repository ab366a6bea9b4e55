/*
 * Bundles app preferences; defaults are language FA, dark mode off, turn guard threshold 2, empty
 * strings elsewhere and serviceCreated false.
 */
package com.example.data.local

import com.example.model.AppLanguage

data class UserSettings(
    val language: AppLanguage = AppLanguage.FA,
    val darkMode: Boolean = false,
    val turnGuardThreshold: Int = 2,
    val deviceId: String = "",
    val clientDisplayName: String = "",
    val externalApiBaseUrl: String = "",
    val externalWebhookUrl: String = "",
    val externalApiToken: String = "",
    val serviceCreated: Boolean = false,
)
