/*
 * Shows three settings as controls and saves each change to Prefs as it happens. The three values
 * are read from Prefs once into remembered state. Every handler sets that state and writes the
 * same key in one step, so the stored value always matches what the controls show and no save step
 * is needed.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashTrack
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.util.Prefs

/** 设置：答题页读取的三项设置，每次改动立即写入 Prefs。 */
@Composable
fun SettingsScreen(navController: NavController) {
    // Same keys and defaults as the question screen, which reads them when it opens.
    var autoNext by remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    var fontScale by remember { mutableIntStateOf(Prefs.getInt("setting_font_scale", 50)) }
    // A stored theme that matches none of the three keys below leaves no chip selected until one
    // is tapped.
    var theme by remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }

    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        // The whole header row is the tap target for going back, as on the study plan page.
        MenuHeader(navController, "设置")

        // The 16dp outer padding comes before the clip, so it sets the card's margin; the inner
        // padding after the border spaces the content.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .border(1.dp, cardBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // The text column takes weight 1f, so the switch stays at the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("自动下一题", fontSize = 15.sp, color = textPrimary)
                    Text("答对后自动跳到下一题", fontSize = 11.sp, color = textHint)
                }
                // The handler both moves the switch, through autoNext, and stores the new value;
                // without the state update the switch would stay where it was.
                Switch(
                    checked = autoNext,
                    onCheckedChange = { autoNext = it; Prefs.putBoolean("setting_auto_next", it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = primary)
                )
            }

            Spacer(Modifier.height(18.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("字体大小", fontSize = 15.sp, color = textPrimary, modifier = Modifier.weight(1f))
                // Shows the whole number that was saved: a drag to 49.8 shows and stores 49, since
                // toInt truncates. The slider writes Prefs on every value change during a drag,
                // not only on release.
                Text("$fontScale", fontSize = 13.sp, color = textSecondary)
            }
            // 0–100, 50 is the normal size. The value is stored as a whole number, as the
            // question screen reads it.
            Slider(
                value = fontScale.toFloat(),
                onValueChange = { fontScale = it.toInt(); Prefs.putInt("setting_font_scale", fontScale) },
                valueRange = 0f..100f,
                colors = SliderDefaults.colors(thumbColor = primary, activeTrackColor = primary, inactiveTrackColor = dashTrack)
            )
            // weight(1f) on 小 pushes 大 to the right, so the two labels sit under the ends of the
            // slider.
            Row {
                Text("小", fontSize = 11.sp, color = textHint, modifier = Modifier.weight(1f))
                Text("大", fontSize = 13.sp, color = textHint)
            }

            Spacer(Modifier.height(18.dp))

            Text("主题", fontSize = 15.sp, color = textPrimary)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // key is what Prefs stores and what theme is compared with; label is only shown.
                listOf("standard" to "标准", "eye" to "护眼", "night" to "夜间").forEach { (key, label) ->
                    val selected = theme == key
                    // weight(1f) makes the three chips equal width. A tap sets theme and stores
                    // the key together, and the chip whose key matches gets the primary fill and
                    // border.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) primary else Color.White)
                            .border(1.dp, if (selected) primary else cardBorder, RoundedCornerShape(12.dp))
                            .clickable { theme = key; Prefs.putString("setting_theme", key) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected text is bold white on the primary fill; the others use
                        // textSecondary on white.
                        Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, color = if (selected) Color.White else textSecondary)
                    }
                }
            }
        }
    }
}
