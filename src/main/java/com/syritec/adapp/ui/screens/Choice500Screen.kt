/*
 * Shows four practice papers for a subject, each with how many of its questions are answered, and
 * opens the matching practice on tap. choicePaper loads a paper's question list through
 * SubjectViewModel, caps the total and counts non-empty answers in the paper's mode.
 * Choice500Screen builds the four papers once per subjectType and draws each one with PaperCard.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashTrack
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.viewmodel.SubjectViewModel

/**
 * One paper of a Choice500 list. The total is capped as the question screen caps the list
 * (questionLimitFor: 300 for high and choice, 100 otherwise); answered questions come first in
 * that selection, so the completed count is capped the same way. The mode is the one modeOf gives
 * the type, so "choice" counts HIGH answers.
 */
internal fun choicePaper(id: Int, title: String, practiceType: String, mode: PracticeMode, subjectType: Int): ChoicePaper {
    // The full selection for the practice type; only its size and its answers are used here.
    val topics = SubjectViewModel.selectChoice500TopicLists(subjectType, practiceType)
    // Example: 450 high questions give a total of 300; 80 sprint questions give 80.
    val total = minOf(topics.size, if (practiceType == "high" || practiceType == "choice") 300 else 100)
    // Example: 120 answered sprint questions against a total of 100 show 100/100; the count runs
    // over the uncapped list.
    val completed = topics.count { it.getAnswer(mode).isNotEmpty() }.coerceAtMost(total)
    return ChoicePaper(id, title, total, completed, practiceType, mode)
}

// 精选500题: the four papers, each leading into its own practice
@Composable
fun Choice500Screen(navController: NavController, subjectType: Int) {
    // Read when the screen enters composition, so coming back from a practice shows new counts.
    val papers = remember(subjectType) {
        // Papers are numbered 1 to 4 in this order, and the number appears in the card badge. Both
        // 'high' and 'choice' count highAnswer, each over its own selection.
        listOf(
            choicePaper(1, "冲刺练习", "sprint", PracticeMode.SPRINT, subjectType),
            choicePaper(2, "高频易错", "high", PracticeMode.HIGH, subjectType),
            choicePaper(3, "精选500题", "choice", PracticeMode.HIGH, subjectType),
            choicePaper(4, "易错练习", "fallibility", PracticeMode.FALLIBILITY, subjectType)
        )
    }
    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "精选500题", "${subjectName(subjectType)} · 四套精选试卷")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // The route is question/<practiceType>/<subjectType>, for example question/sprint/1.
            papers.forEach { paper ->
                PaperCard(paper) { navController.navigate("question/${paper.practiceType}/$subjectType") }
            }
        }
    }
}

// A paper with its completed count and a bar; the whole card starts the practice.
@Composable
internal fun PaperCard(paper: ChoicePaper, onClick: () -> Unit) {
    // Fraction for the bar: 30 of 120 gives 0.25; a paper with no questions gives 0 instead of
    // dividing by zero.
    val ratio = if (paper.totalQuestions > 0) paper.completedQuestions.toFloat() / paper.totalQuestions else 0f
    // The whole card is clickable; background and border come after clip, so both follow the 16 dp
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Badge with the paper number on a vertical gradient.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Brush.verticalGradient(listOf(gradientStart, gradientEnd))),
            contentAlignment = Alignment.Center
        ) {
            Text("${paper.id}", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(paper.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            // Completed over total, for example 已完成 30/120 题.
            Text("已完成 ${paper.completedQuestions}/${paper.totalQuestions} 题", fontSize = 11.5.sp, color = textHint)
            Spacer(Modifier.height(8.dp))
            Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(dashTrack)) {
                // The filled bar is drawn only above 0, so an untouched paper shows just the
                // track; fillMaxWidth(ratio) sizes the fill against the track width.
                if (ratio > 0f) {
                    Box(modifier = Modifier.fillMaxWidth(ratio).height(6.dp).clip(RoundedCornerShape(3.dp)).background(primary))
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Text("›", fontSize = 20.sp, color = textHint)
    }
}
