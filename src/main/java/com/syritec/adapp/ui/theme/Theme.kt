/*
 * Builds a Material 3 light colour scheme from the palette in Color.kt and applies it, through
 * JkTheme, to any content wrapped in it.
 */
package com.syritec.adapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Primary,
    secondary = DashOrange,
    background = PageBackground,
    surface = androidx.compose.ui.graphics.Color.White,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    error = Error
)

@Composable
fun JkTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
