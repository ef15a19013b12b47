/*
 * Gives each colour in Color.kt a second, lowerCamel name; each value here is the same Color as
 * its namesake, so a colour is changed only in Color.kt.
 */
package com.syritec.adapp.ui.theme

// lowerCamel names of the palette in Color.kt.
val primary = Primary
val pageBackground = PageBackground
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textHint = TextHint
val cardBorder = CardBorder
val primaryInk = PrimaryInk
val heroGradientStart = HeroGradientStart
val heroGradientEnd = HeroGradientEnd
val gradientStart = GradientStart
val gradientEnd = GradientEnd
val dashOrange = DashOrange
val dashTrack = DashTrack
val divider = Divider
val cardBlue = CardBlue
