/*
 * Supplies the app's Material 3 theme: two fixed color schemes, one for dark and one for light
 * mode, and a composable that wraps content in MaterialTheme with the scheme matching the
 * requested mode. Typography and shapes are left at MaterialTheme defaults.
 */
package com.oblanor.launcher.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark palette; each on-prefixed color is the content color drawn over its paired role, and any
 * role not listed keeps the darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE8E8E8),
    onPrimary = Color(0xFF171717),
    primaryContainer = Color(0xFF3A3A3A),
    onPrimaryContainer = Color(0xFFF0F0F0),
    secondary = Color(0xFFCFCFCF),
    onSecondary = Color(0xFF171717),
    secondaryContainer = Color(0xFF333333),
    onSecondaryContainer = Color(0xFFE8E8E8),
    tertiary = Color(0xFF9E9E9E),
    onTertiary = Color(0xFF171717),
    surface = Color(0xFF232323),
    onSurface = Color(0xFFF0F0F0),
    surfaceVariant = Color(0xFF2C2C2C),
    onSurfaceVariant = Color(0xFF9E9E9E),
    error = Color(0xFFE08C8C),
    onError = Color(0xFF171717),
    errorContainer = Color(0xFF382828),
    onErrorContainer = Color(0xFFE08C8C),
    outline = Color(0xFF3A3A3A),
    outlineVariant = Color(0xFF2C2C2C),
    background = Color(0xFF171717),
    onBackground = Color(0xFFF0F0F0),
)

/**
 * Light counterpart that sets the same roles as the dark palette, so switching modes changes the
 * colors but never which roles are customized.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1A1A1A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE8E8E8),
    onPrimaryContainer = Color(0xFF1A1A1A),
    secondary = Color(0xFF333333),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFF0F0F0),
    onSecondaryContainer = Color(0xFF333333),
    tertiary = Color(0xFF666666),
    onTertiary = Color(0xFFFFFFFF),
    surface = Color(0xFFF6F6F6),
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color(0xFFF0F0F0),
    onSurfaceVariant = Color(0xFF666666),
    error = Color(0xFF8C2E2E),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF0E8E8),
    onErrorContainer = Color(0xFF8C2E2E),
    outline = Color(0xFFE5E5E5),
    outlineVariant = Color(0xFFF0F0F0),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1A1A1A),
)

/**
 * darkTheme defaults to the system setting, read during composition, so the theme follows system
 * changes unless a caller passes a fixed value.
 */
@Composable
fun OBLANORTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
