/*
 * Shows two practice cards for the chosen subject, followed by a fixed advice card. The cards are
 * built with choicePaper for PracticeMode.HIGH and PracticeMode.FALLIBILITY. Tapping a card
 * navigates to the question route with that paper's practiceType and the subjectType; the header
 * pops back.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primaryInk

// 难题练习: the high-frequency and the error-prone lists, the bank's hard questions
@Composable
fun HardQuestionScreen(navController: NavController, subjectType: Int) {
    // Keyed on subjectType, so the two papers are rebuilt only when the subject changes and
    // survive other recompositions.
    val papers = remember(subjectType) {
        listOf(
            choicePaper(1, "高频易错", "high", PracticeMode.HIGH, subjectType),
            choicePaper(2, "易错练习", "fallibility", PracticeMode.FALLIBILITY, subjectType)
        )
    }
    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "难题练习", "${subjectName(subjectType)} · 攻克易错难题")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // Cards follow list order, with 高频易错 first. Each tap pushes a new question
            // destination, so Back from it returns here.
            papers.forEach { paper ->
                PaperCard(paper) { navController.navigate("question/${paper.practiceType}/$subjectType") }
            }
            Spacer(Modifier.height(6.dp))
            // A static advice card; nothing in it depends on subjectType.
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardBlue).padding(14.dp)
            ) {
                Text("练习建议", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = primaryInk)
                Spacer(Modifier.height(5.dp))
                Text("难题多为容易混淆的题目，答错的题会自动加入错题本，方便反复巩固。", fontSize = 11.sp, color = primaryInk.copy(alpha = 0.82f), lineHeight = 18.sp)
            }
        }
    }
}
