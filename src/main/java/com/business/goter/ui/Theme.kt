/*
 * Builds the Material 3 theme from a hex primary color string. The same primary serves as primary
 * and secondary in both dark and light schemes, and a side effect tints the status bar to match.
 */
package com.business.goter.ui

import android.app.Activity

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Six hex digits get an opaque FF alpha prefix, so "#1E88E5" becomes 0xFF1E88E5, while eight
 * digits are read as ARGB. Null or unparsable input falls back to the default color.
 */
fun parseColor(hex: String?): Color =
    try { Color((hex ?: "#152C66").trim().removePrefix("#").let { if (it.length == 6) "FF$it" else it }.toLong(16)) }
    catch (e: Exception) { Color(0xFF152C66) }

@Composable
fun GoterTheme(primaryHex: String, content: @Composable () -> Unit) {
    val primary = parseColor(primaryHex)
    val scheme = if (isSystemInDarkTheme())
        darkColorScheme(primary = primary, onPrimary = Color.White, secondary = primary)
    else
        lightColorScheme(primary = primary, onPrimary = Color.White,
            secondary = primary, background = Color(0xFFF4F7FB), surface = Color.White)

    // status bar follows the primary color
    val view = LocalView.current
    if (!view.isInEditMode) {
        SideEffect {
            // The cast assumes the view's context is an Activity, and throws otherwise.
            val window = (view.context as Activity).window
            window.statusBarColor = primary.toArgb()
            // Dark status-bar icons are used only when the primary is bright, with luminance above
            // 0.5.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = primary.luminance() > 0.5f
        }
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
