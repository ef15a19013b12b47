/*
 * Shows the 考前密卷 landing page for one subject: the paper's question count, the answered and
 * correct counts, the derived accuracy, and a button into the question screen. The count and the
 * stats are read from SubjectViewModel inside remember keyed on subjectType. They are read again
 * only when the subject changes or the screen is composed anew, so answering on the question
 * screen does not update a page that stays composed.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.viewmodel.SubjectViewModel

// 考前密卷: the paper's size and the statistics updateSecrecyStats keeps for it
@Composable
fun SecrecyScreen(navController: NavController, subjectType: Int) {
    // The question screen caps every non-order paper at 100 questions (questionLimitFor).
    val paperSize = remember(subjectType) { minOf(SubjectViewModel.selectSecrecyTopicLists(subjectType).size, 100) }
    // The pair is unpacked in order, answered first and correct second.
    val (answered, correct) = remember(subjectType) { SubjectViewModel.getSecrecyStats(subjectType) }
    // Integer percent rounded down; nothing answered gives 0 instead of dividing by zero.
    val rate = if (answered > 0) correct * 100 / answered else 0

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // The subtitle names the subject through subjectName, so any subjectType other than 4
        // reads as 科目一.
        MenuHeader(navController, "考前密卷", "${subjectName(subjectType)} · 考前最后一练")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // The gradient card is clipped first, so its fill follows the 20dp corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                    .padding(horizontal = 20.dp, vertical = 20.dp)
            ) {
                // paperSize is the topic count capped at 100: 240 topics show 100, and 60 topics
                // show 60.
                Text("本卷共 $paperSize 题", fontSize = 13.sp, color = Color(0xFF9FD49F))
                Spacer(Modifier.height(14.dp))
                // SpaceEvenly spreads the three stats with equal gaps, whatever the widths of
                // their text.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    SecrecyStat("$answered", "已答题")
                    SecrecyStat("$correct", "答对")
                    // rate is an Int: 7 correct of 9 answered gives 700 / 9 = 77, shown as 77%.
                    SecrecyStat("$rate%", "正确率")
                }
            }
            Spacer(Modifier.height(16.dp))
            // The route has the same question/{type}/{subject} shape as the practice cards, with
            // secrecy as the type.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(gradientStart, gradientEnd)))
                    .clickable { navController.navigate("question/secrecy/$subjectType") },
                contentAlignment = Alignment.Center
            ) {
                Text("开始答题", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.height(18.dp))
            // A static note that depends neither on subjectType nor on the stats.
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardBlue).padding(14.dp)
            ) {
                Text("密卷说明", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = primaryInk)
                Spacer(Modifier.height(5.dp))
                Text("考前密卷收录考试常考题目，建议在考前集中练习；每答一题都会计入上方统计。", fontSize = 11.sp, color = primaryInk.copy(alpha = 0.82f), lineHeight = 18.sp)
            }
        }
    }
}

/**
 * One statistic: a large white value over a faded label, centred on each other; the row above
 * places three of them.
 */
@Composable
private fun SecrecyStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Spacer(Modifier.height(4.dp))
        Text(label, fontSize = 11.5.sp, color = Color.White.copy(alpha = 0.66f))
    }
}
