package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syritec.adapp.util.Prefs

/**
 * Only the in-memory flag is cleared; nothing is written to Prefs.
 */
private fun onResetState(state: MutableState<Boolean>) {
    state.value = false
}

private fun onAutoNextChanged(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
    Prefs.putBoolean("setting_auto_next", on)
}

private fun onFontScaleChanged(state: MutableState<Int>, scale: Float) {
    // toInt truncates toward zero, so a slider value of 1.9 is stored as 1, and the truncated
    // value is what gets saved.
    state.value = scale.toInt()
    Prefs.putInt("setting_font_scale", state.value)
}

/**
 * The chips read the saved theme while composing, and recomposition runs only after this callback
 * returns, so writing state before Prefs still shows the new theme.
 */
private fun onThemeChangedFirst(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

private fun onThemeChangedSecond(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

private fun onThemeChangedThird(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

@Composable
private fun ThemeChip(name: String, themeKey: String, currentTheme: String, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
    // Exact string match, so a key differing in case or spacing never shows as selected.
    val isSelected = currentTheme == themeKey
    // The night chip keeps its dark look; otherwise the unselected background follows the saved theme
    val bg = if (themeKey == "night") Color(0xFF3A3A3A) else if (isSelected) Color(0xFFE9F5E4) else Color(
        when(Prefs.getString("setting_theme", "standard")){"night"->0xFF3A3A3C;"eye"->0xFFF0EBD8;else->0xFFF5F6F8}
    )
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) Color(0xFF008A00) else Color(0xFFE0E0E0),
                RoundedCornerShape(20.dp)
            )
            .clickable { onClick(themeKey) },
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Night chip text is always white to stand out on its fixed dark background;
            // unselected text turns grey only when the saved theme is night.
            Text(text = name, color = if (themeKey == "night") Color.White else if (isSelected) Color(0xFF008A00) else Color(
                if(Prefs.getString("setting_theme", "standard")=="night")0xFF9A9AA0
                else 0xFF666666
            ), fontSize = 14.sp)
            if (isSelected) { Spacer(modifier = Modifier.width(4.dp)); Text(text = "✓", color = Color(0xFF008A00), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
