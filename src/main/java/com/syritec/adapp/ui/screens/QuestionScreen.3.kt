package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds one section of the question screen's layout: the settings panel
// with its close button, the auto-advance switch, the font-size slider and the theme chips.
@Composable
private fun SettingsSheet(
    cardColor: Color,
    textColor: Color,
    iconColor: Color,
    visible: MutableState<Boolean>,
    autoNext: MutableState<Boolean>,
    fontSize: MutableState<Float>,
    themeName: MutableState<String>
) {
    // Clip comes before background so the fill is cut to the 16dp corners. At 0.86 of a 400dp-wide
    // parent the sheet is 344dp wide.
    Box(
        modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(16.dp)).background(cardColor)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("设置", color = textColor, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // Closing only sets visible to false; the caller owns that state and decides when
                // the sheet goes away. The 36dp box widens the tap target.
                Text("×", color = iconColor, fontSize = 24.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(36.dp).clickable { visible.value = false })
            }
            Spacer(Modifier.height(18.dp))
            // auto next
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("答对自动跳转下一题", color = textColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // The switch writes straight into caller-held state, so the choice outlives this
                // sheet.
                Switch(checked = autoNext.value, onCheckedChange = { autoNext.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF008A00)))
            }
            Spacer(Modifier.height(12.dp))
            // font size
            Text("字号调节", color = textColor, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("A", color = iconColor, fontSize = 12.sp)
                // fontSize holds a slider position from 0 to 100, not an sp value; dragging to the
                // middle stores 50f. Any mapping to real text size happens where fontSize is read.
                Slider(value = fontSize.value, onValueChange = { fontSize.value = it },
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(thumbColor = Color(0xFF008A00), activeTrackColor = Color(0xFF008A00)),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                Text("A", color = iconColor, fontSize = 18.sp)
            }
            Spacer(Modifier.height(12.dp))
            // themes
            Text("主题选择", color = textColor, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The three chips share one selection. Each gets themeName's current value and a
                // lambda that stores whatever value it is handed; the keys here are standard, eye
                // and night.
                ThemeChip("标准", "standard", themeName.value, { themeName.value = it }, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                ThemeChip("护眼", "eye", themeName.value, { themeName.value = it }, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                ThemeChip("夜间", "night", themeName.value, { themeName.value = it }, Modifier.weight(1f))
            }
        }
    }
}
