/*
 * ARGB color constants used by the color schemes; the Glass values are white with only partial
 * alpha.
 */
package com.example.safirplayer.ui.theme

import androidx.compose.ui.graphics.Color

val BackgroundDark = Color(0xFF0D0D12)
val CardBackground = Color(0xFF1E1E2E)
val GlassWhite = Color(0x1AFFFFFF)
val GlassBorder = Color(0x33FFFFFF)

val AccentColor = Color(0xFFFFFFFF)

// Brand colors
val SapphireRed = Color(0xFFFF0000)
val SapphireLight = Color(0xFFFF5252)
val OnyxRed = Color(0xFFFF3B30)
