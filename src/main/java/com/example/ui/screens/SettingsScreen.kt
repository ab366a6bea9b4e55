/*
 * Renders the settings page as one scrolling column of centered cards: language and theme choices,
 * a turn guard threshold with three connector fields, a cloud sync card and a fixed notice. Values
 * come in through the UserSettings snapshot and leave only through the callbacks, so the caller
 * must write changes back and pass a new snapshot before the screen shows them. Language and dark
 * mode fire their callbacks at once. The threshold and connector fields are held as local edits
 * until the save button hands all four to onSaveConnectors in one call.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.UserSettings
import com.example.i18n.LocalAppStrings
import com.example.model.AppLanguage
import com.example.ui.components.GoogleCloudSyncCard
import com.google.firebase.auth.FirebaseUser

import kotlin.math.roundToInt

/**
 * The screen never writes UserSettings itself. The chips and the switch read their checked state
 * straight from settings, so a tap has no visible effect until the caller handles the callback and
 * recomposes with updated settings.
 */
@Composable
fun SettingsScreen(
    settings: UserSettings,
    currentUser: FirebaseUser?,
    onLanguageSelected: (AppLanguage) -> Unit,
    onDarkModeChanged: (Boolean) -> Unit,
    onSaveConnectors: (Int, String, String, String) -> Unit,
    onAuthChanged: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Most labels below come from this object; the two language chips, the field placeholders and
    // the notice card use fixed text instead.
    val strings = LocalAppStrings.current
    // Keying remember on the stored value re-seeds the slider whenever the saved threshold
    // changes, and this also discards any unsaved drag. Without the key, a new snapshot from the
    // caller would leave the slider showing the old local value.
    var turnGuardThreshold by remember(settings.turnGuardThreshold) { mutableIntStateOf(settings.turnGuardThreshold) }
    // This follows the same keyed pattern as the threshold: edits live here until save, and a
    // different stored URL from the caller replaces whatever was typed.
    var externalApiUrl by remember(settings.externalApiBaseUrl) { mutableStateOf(settings.externalApiBaseUrl) }
    var externalWebhookUrl by remember(settings.externalWebhookUrl) { mutableStateOf(settings.externalWebhookUrl) }
    var externalApiToken by remember(settings.externalApiToken) { mutableStateOf(settings.externalApiToken) }

    // Each card passes widthIn(max = 640.dp) and the column centers its items. The 16.dp spacing
    // applies between items.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        item {
            Text(
                text = strings.settingsTitle,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp)
            )
        }

        // 1. Core Application Settings Card (Language, Dark Mode)
        item {
            Surface(
                modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        text = strings.languageSettingTitle,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each chip's label is written in its own language rather than taken from
                        // strings, so it stays readable whichever language is active. Selection
                        // compares against settings.language, so at most one chip is shown as
                        // selected.
                        FilterChip(
                            selected = settings.language == AppLanguage.FA,
                            onClick = { onLanguageSelected(AppLanguage.FA) },
                            label = { Text("فارسی") },
                            modifier = Modifier.testTag("lang_fa_chip")
                        )
                        FilterChip(
                            selected = settings.language == AppLanguage.EN,
                            onClick = { onLanguageSelected(AppLanguage.EN) },
                            label = { Text("English") },
                            modifier = Modifier.testTag("lang_en_chip")
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight gives the title all the width the switch leaves over, which
                        // keeps the switch pinned to the end even when a translated title is long.
                        Text(text = strings.darkThemeTitle, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // The callback is passed through unchanged, so the new checked value goes
                        // to the caller without any local state. The switch only moves once
                        // settings.darkMode changes.
                        Switch(
                            checked = settings.darkMode,
                            onCheckedChange = onDarkModeChanged,
                            modifier = Modifier.testTag("dark_mode_switch")
                        )
                    }
                }
            }
        }

        // 2. Turn guard threshold and external connectors card
        item {
            Surface(
                modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(Modifier.padding(16.dp)) {
                    // The title shows the local, possibly unsaved value, so it tracks the slider
                    // while dragging.
                    Text(
                        text = "${strings.turnGuardThresholdTitle}: $turnGuardThreshold",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // A range of 1 to 5 with 3 steps gives five stops: 1, 2, 3, 4 and 5. Rounding
                    // and coercing turn the float into a whole number inside that range; for
                    // example, 2.6 becomes 3.
                    Slider(
                        value = turnGuardThreshold.toFloat(),
                        onValueChange = { turnGuardThreshold = it.roundToInt().coerceIn(1, 5) },
                        valueRange = 1f..5f,
                        steps = 3,
                        modifier = Modifier.testTag("turn_guard_slider")
                    )

                    Spacer(Modifier.height(12.dp))
                    // The placeholder is hint text only. An empty field is saved as an empty
                    // string, and no URL check is done here.
                    OutlinedTextField(
                        value = externalApiUrl,
                        onValueChange = { externalApiUrl = it },
                        label = { Text(strings.externalApiUrlLabel) },
                        placeholder = { Text("https://api.example/v1") },
                        modifier = Modifier.fillMaxWidth().testTag("external_api_url_input"),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = externalWebhookUrl,
                        onValueChange = { externalWebhookUrl = it },
                        label = { Text(strings.webhookUrlLabel) },
                        placeholder = { Text("https://webhook.site/token") },
                        modifier = Modifier.fillMaxWidth().testTag("external_webhook_url_input"),
                        singleLine = true
                    )

                    Spacer(Modifier.height(10.dp))
                    // No placeholder is set here. The text is kept in local state like the URLs
                    // and sent unchanged on save.
                    OutlinedTextField(
                        value = externalApiToken,
                        onValueChange = { externalApiToken = it },
                        label = { Text(strings.apiTokenLabel) },
                        modifier = Modifier.fillMaxWidth().testTag("external_api_token_input"),
                        singleLine = true
                    )

                    Spacer(Modifier.height(14.dp))
                    // The save button is the only path by which the threshold and the three
                    // connector values leave the screen, in the order threshold, API URL, webhook
                    // URL, token. Three of these arguments share the String type, so swapping
                    // their order would still compile and hand the caller values in the wrong
                    // positions.
                    Button(
                        onClick = {
                            onSaveConnectors(turnGuardThreshold, externalApiUrl, externalWebhookUrl, externalApiToken)
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save_settings_btn")
                    ) {
                        Text(strings.saveSettingsBtn)
                    }
                }
            }
        }

        // 3. Google account and cloud sync card
        item {
            // Sign-in state and auth actions are delegated to the card. This screen only forwards
            // currentUser and onAuthChanged and sets the width cap.
            GoogleCloudSyncCard(
                currentUser = currentUser,
                onAuthChanged = onAuthChanged,
                modifier = Modifier.widthIn(max = 640.dp)
            )
        }

        // 4. Legal notice card
        item {
            // The spacer adds extra space before the notice, on top of the column's 16.dp item
            // spacing.
            Spacer(Modifier.height(16.dp))
            // The extra horizontal padding insets this card by 8.dp on each side, unlike the cards
            // above it.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 640.dp)
                    .padding(horizontal = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title and body are fixed text that is not routed through strings, so
                    // they do not change with the selected language.
                    Text("ℹ️ توصیه‌های حقوقی:", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
                    Text(
                        "مطابق با قوانین سپام مایکروسافت SmsRole.isRoleAvailable(ROLE_SMS) همیشه true است و به‌عنوان سدّد ضدسرقت شناخته نمی‌شود. قبل از نگارش پیامک پایانی نوبت (Kphase 25) دستگاه مقصد، متن هشدار امنیتی باز می‌شود و آرمان باید ارسال را تأیید نماید.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
