package com.syritec.adapp.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette. Screens import either these names or the lowerCamel ones in Colors.kt,
// which are the same colours.
val Primary = Color(0xFF008A00)
val PageBackground = Color(0xFFF5F6F8)
val TextPrimary = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF666666)
val TextHint = Color(0xFF999999)
val CardBorder = Color(0xFFE6E8EB)
val PrimaryInk = Color(0xFF0A5C1C)
val HeroGradientStart = Color(0xFF052A0E)
val HeroGradientEnd = Color(0xFF0A5C1C)
val GradientStart = Color(0xFF2DBE4E)
val GradientEnd = Color(0xFF008A00)
val DashOrange = Color(0xFFFF8A00)
val DashTrack = Color(0xFFE8EAED)
val Divider = Color(0xFFEEEEEE)
val CardBlue = Color(0xFFE8F2FF)
val SoftShadow = Color(0x33000000)
val Error = Color(0xFFE53935)
val Success = Color(0xFF25C27D)
