/*
 * Defines the app's two fixed color schemes and picks one from a flag the caller passes, with no
 * dynamic or system-derived colors.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the roles listed are set; every other role keeps the Material3 light default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00696E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9CF0F5),
    onPrimaryContainer = Color(0xFF002022),
    secondary = Color(0xFF7C5800),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDEA6),
    tertiary = Color(0xFF4A6267),
    background = Color(0xFFF7FAFA),
    surface = Color(0xFFF7FAFA),
    error = Color(0xFFBA1A1A)
)

/**
 * The dark roles mirror the light ones, and unset roles keep the Material3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF80D4D9),
    onPrimary = Color(0xFF003739),
    primaryContainer = Color(0xFF004F53),
    onPrimaryContainer = Color(0xFF9CF0F5),
    secondary = Color(0xFFF8BD4A),
    onSecondary = Color(0xFF422C00),
    secondaryContainer = Color(0xFF5E4200),
    tertiary = Color(0xFFB1CBD0),
    background = Color(0xFF0F1415),
    surface = Color(0xFF0F1415),
    error = Color(0xFFFFB4AB)
)

/** The app's Material3 theme: the dark scheme when darkTheme is set, the light one otherwise. */
@Composable
fun NobatYarTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Components under content read these roles from MaterialTheme.colorScheme, such as the
    // primary color used for the fits-your-wait and swap-executed labels.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
