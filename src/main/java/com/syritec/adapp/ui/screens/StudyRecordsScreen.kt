/*
 * Shows a study-records page: a top bar with a back control, a card of three summary figures, and
 * an overview card of time and accuracy. The figures start from values stored in Prefs and switch
 * to the StudyStatsService result once the launched effect assigns it, because each one takes the
 * service value when that is non-null and the stored value otherwise. The today and week rows skip
 * the service and read Prefs on every recomposition. The correct rate comes only from the service
 * and shows 0% until it arrives. StudyStatItem and OverviewRow lay out single figures, and
 * formatDuration turns a minute count into display text.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.service.StudyStatsData
import com.syritec.adapp.service.StudyStatsService
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.Prefs

/**
 * 学习记录子页面
 */
@Composable
fun StudyRecordsScreen(navController: NavController) {
    // Stays null until the effect below stores the service result, and every figure falls back to
    // its Prefs value while it is null.
    var studyStats by remember { mutableStateOf<StudyStatsData?>(null) }
    // Read once when the screen first composes; the remember keeps later recompositions from
    // reading Prefs again.
    var totalQuestions by remember { mutableStateOf(Prefs.getInt("total_questions")) }
    var totalStudyTime by remember { mutableStateOf(Prefs.getLong("total_study_time")) }
    var studyDays by remember { mutableStateOf(Prefs.getInt("study_days")) }

    // The Unit key runs this only once while the screen stays in composition, so the service is
    // not asked again on each recomposition.
    LaunchedEffect(Unit) {
        studyStats = StudyStatsService.getStudyStats()
    }

    Column(
        modifier             = Modifier.fillMaxSize().background(Color(0xFFF2F2F7)),
        verticalArrangement  = Arrangement.Top,
        horizontalAlignment  = Alignment.Start,
    ) {
        // 导航栏
        Row(
            modifier             = Modifier.fillMaxWidth().statusBarsPadding().background(Color.White).padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment    = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The tappable box is 40dp wide, and the 40dp spacer after the title matches it so the
            // title stays centred on the bar.
            Text("‹", fontSize = 32.sp, color = TextPrimary, modifier = Modifier.size(40.dp).clickable { navController.popBackStack() }, textAlign = TextAlign.Center)
            Text("学习记录", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Spacer(Modifier.width(40.dp))
        }

        // 顶部统计卡片
        Row(
            modifier             = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(vertical = 24.dp),
            verticalAlignment    = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This is the same source and formatting as the "累计用时" row below, so the two always
            // agree. From an hour on the value carries its own h/m units.
            val studyMinutes = studyStats?.totalStudyTime ?: totalStudyTime
            // For 45 minutes this shows "45" with the 分钟 suffix, and for 90 minutes it shows
            // "1h30m" with an empty suffix.
            StudyStatItem(label = "累计学习", value = formatDuration(studyMinutes), unit = if (studyMinutes < 60) "分钟" else "", modifier = Modifier.weight(1f))
            StudyStatItem(label = "已做题目", value = (studyStats?.totalQuestions ?: totalQuestions).toString(), unit = "题", modifier = Modifier.weight(1f))
            StudyStatItem(label = "学习天数", value = (studyStats?.studyDays ?: studyDays).toString(), unit = "天", modifier = Modifier.weight(1f))
        }

        // 学习概览
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)),
            colors   = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("学习概览", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                Spacer(Modifier.height(16.dp))
                // Read from Prefs on every recomposition without remember, and shown as 0 when the
                // key is absent.
                OverviewRow(label = "今日已学习", value = "${Prefs.getInt("today_study_time", 0)} 分钟")
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFFF0F0F0))
                OverviewRow(label = "本周已学习", value = "${Prefs.getInt("week_study_time", 0)} 分钟")
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFFF0F0F0))
                // The rate is scaled by 100 and cut to an integer, so 0.876 shows as 87%, and the
                // row reads 0% before the service result arrives.
                OverviewRow(label = "正确率", value = "${if (studyStats != null) (studyStats!!.correctRate * 100).toInt() else 0}%")
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFFF0F0F0))
                OverviewRow(label = "累计用时", value = formatDuration(studyStats?.totalStudyTime ?: totalStudyTime))
            }
        }
    }
}

/**
 * Shows a large value with a small unit beside it, aligned on their bottoms, above a caption, all
 * centred within the width the caller's modifier gives it.
 */
@Composable
private fun StudyStatItem(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(value, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            Text(unit, fontSize = 12.sp, color = TextSecondary, modifier = Modifier.padding(start = 2.dp, bottom = 3.dp))
        }
        Text(label, fontSize = 13.sp, color = TextSecondary, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * The label takes the spare width through its weight, which pushes the value to the right edge of
 * the row.
 */
@Composable
private fun OverviewRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text(label, fontSize = 14.sp, color = TextSecondary, modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = TextPrimary)
    }
}

/**
 * Under 60 the bare number is returned and the caller supplies the unit. From 60 on, the value
 * splits into hours and leftover minutes: 120 gives "2h" and 125 gives "2h5m".
 */
private fun formatDuration(minutes: Long): String = when {
    minutes < 60 -> "$minutes"
    else -> {
        val h = minutes / 60
        val m = minutes % 60
        if (m == 0L) "${h}h" else "${h}h${m}m"
    }
}
