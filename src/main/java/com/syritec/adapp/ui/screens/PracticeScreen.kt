/*
 * Lists every practice mode of one subject as a card with its saved progress, and opens the
 * question screen for that mode when a card is tapped. loadModeProgress reads the saved progress
 * of all modes into one map, which is held in remembered state. The practice_progress_updated
 * event replaces that map, and every card recomposes from it. Each card turns the mode's answered
 * count and total into a status line and a bar filled to their ratio.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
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
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashTrack
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.util.EventBus

// The practice types this menu offers, with the titles the question screen gives them (titleOf).
private val practiceModes = listOf(
    "order" to "顺序练习",
    "random" to "随机练习",
    "sprint" to "冲刺练习",
    "high" to "高频易错",
    "choice" to "精选500题",
    "fallibility" to "易错练习",
    "secrecy" to "考前密卷"
)

// 1 is 科目一 and 4 科目四; any other value reads as 科目一, as the routes default to 1.
internal fun subjectName(subjectType: Int): String = if (subjectType == 4) "科目四" else "科目一"

// Progress is read under the same key the question screen saves it under after every answer.
private fun loadModeProgress(subjectType: Int): Map<String, PracticeProgress?> =
    practiceModes.associate { (type, _) ->
        type to AnswerStateManager.loadPracticeProgress(AnswerStateManager.generatePracticeProgressKey(type, subjectType))
    }

// 按科目练习入口: each practice mode of one subject with its saved progress
@Composable
fun PracticeScreen(navController: NavController, subjectType: Int) {
    // Read once, during the first composition. Every mode in practiceModes has a key in the map,
    // but its value may be null, and a null value shows that card as 未开始.
    var progress by remember { mutableStateOf(loadModeProgress(subjectType)) }

    // The question screen emits practice_progress_updated after each save. The same lambda is
    // passed to on and off, so leaving the screen removes exactly this listener.
    DisposableEffect(subjectType) {
        // The payload is ignored, so any update reloads every mode. Assigning a new map, rather
        // than changing the old one, is what makes the cards recompose.
        val listener: (Any?) -> Unit = { progress = loadModeProgress(subjectType) }
        EventBus.on("practice_progress_updated", listener)
        onDispose { EventBus.off("practice_progress_updated", listener) }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "${subjectName(subjectType)}练习", "选择练习方式，进度自动保存")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            practiceModes.forEach { (type, title) ->
                val stats = progress[type]?.stats
                // Nothing answered yet shows 未开始 rather than a 0% bar.
                val answered = stats?.answeredCount ?: 0
                val total = stats?.totalQuestions ?: 0
                // answered/total as a fraction: 30 of 120 gives 0.25, a quarter-filled bar.
                // coerceIn keeps the bar inside its track even if answered exceeds total, and a
                // total of 0 gives 0 instead of a float division by zero.
                val ratio = if (total > 0) (answered.toFloat() / total).coerceIn(0f, 1f) else 0f
                // The card is clipped before its fill, border and click ripple, so all three
                // follow the rounded corners, and the last padding lies inside the clickable area.
                // The route carries the same type key as practiceModes.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
                        .clickable { navController.navigate("question/$type/$subjectType") }
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the leftover width, which pushes the
                        // status text and arrow to the right edge.
                        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary, modifier = Modifier.weight(1f))
                        // When answered is above 0, stats cannot be null, but stats?. is still
                        // needed to satisfy the compiler.
                        Text(
                            text = if (answered > 0) "已答 $answered/$total · 正确率 ${stats?.accuracyPercent ?: 0}%" else "未开始",
                            fontSize = 11.5.sp,
                            color = if (answered > 0) textSecondary else textHint
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("›", fontSize = 18.sp, color = textHint)
                    }
                    Spacer(Modifier.height(10.dp))
                    // The grey track is always drawn at full width; the filled bar is nested
                    // inside it and takes the fraction ratio of that width.
                    Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(dashTrack)) {
                        // At a ratio of 0 only the track shows.
                        if (ratio > 0f) {
                            Box(modifier = Modifier.fillMaxWidth(ratio).height(6.dp).clip(RoundedCornerShape(3.dp)).background(primary))
                        }
                    }
                }
            }
            // Space under the last card, added to that card's 12dp bottom padding.
            Spacer(Modifier.height(14.dp))
        }
    }
}
