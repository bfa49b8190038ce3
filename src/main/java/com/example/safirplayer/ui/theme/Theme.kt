/*
 * Builds dark and light Material 3 schemes from the colors in Color.kt, and SafirPlayerTheme picks
 * one and wraps content in MaterialTheme with the shared Typography.
 */
package com.example.safirplayer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark scheme: white primary, red secondary and the dark background and card colors.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    secondary = SapphireRed,
    onSecondary = Color.White,
    tertiary = OnyxRed,
    onTertiary = Color.White,
    background = BackgroundDark,
    onBackground = Color.White,
    surface = CardBackground,
    onSurface = Color.White
)

/**
 * Light scheme: red primary on white backgrounds and surfaces.
 */
private val LightColorScheme = lightColorScheme(
    primary = SapphireRed,
    onPrimary = Color.White,
    secondary = SapphireLight,
    onSecondary = Color.Black,
    tertiary = OnyxRed,
    onTertiary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

@Composable
fun SafirPlayerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, but callers can pass true or false to force a
    // scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
