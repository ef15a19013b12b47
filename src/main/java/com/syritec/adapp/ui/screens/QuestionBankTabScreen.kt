/*
 * Builds the question-bank tab: a 科一/科四 toggle in the gradient header, then the entry points for
 * that subject. The toggle writes one saveable Int, and the entries list and every route that
 * carries a subject are rebuilt from it on each recomposition, so a tap opens the screen for the
 * subject shown. Two large cards start order practice and the mock exam, and a three-column grid
 * lists the remaining entries. A last pair of cards leads to 科目二 and 科目三, whose routes carry no
 * subject.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.util.LoginGuard

/** 题库 Tab：科一 / 科四 切换，下面是该科目的全部练习与考试入口。 */
@Composable
fun QuestionBankTabScreen(navController: NavController) {
    // 1 = 科一, 4 = 科四; kept across configuration changes like the tab index itself.
    var subject by rememberSaveable { mutableIntStateOf(1) }

    // (title, sub, route). Category practice always opens subject 1 (AppNav reads no subject), so
    // it is offered under 科一 only.
    val entries = listOfNotNull(
        Triple("练习模式", "顺序、随机、专项", "practice/$subject"),
        if (subject == 1) Triple("分类练习", "按章节、题型", "category_practice") else null,
        Triple("精选500题", "冲刺、高频、易错", "choice500/$subject"),
        Triple("考前密卷", "考前押题卷", "secrecy/$subject"),
        Triple("难题练习", "攻克易错难题", "hard_question/$subject"),
        Triple("错题本", "错过的题再练", "wrong_questions"),
        Triple("收藏夹", "收藏的题", "favorites"),
        Triple("学习记录", "做题量与正确率", "study_records"),
    )

    // A fixed header sits over a body that scrolls in the remaining space.
    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        // The gradient is drawn before statusBarsPadding, so it reaches behind the status bar
        // while the title and toggle start below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                .statusBarsPadding()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 16.dp)
        ) {
            Text("题库", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Spacer(Modifier.height(12.dp))
            // 科目切换
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(3.dp)
            ) {
                // s is the value written into subject on a tap; every route on the page is rebuilt
                // from it on the next recomposition.
                listOf(1 to "科一", 4 to "科四").forEach { (s, label) ->
                    val selected = subject == s
                    // Clipping comes before the fill and the click, so the white pill of the
                    // selected option and its ripple keep rounded corners.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(15.dp))
                            .background(if (selected) Color.White else Color.Transparent)
                            .clickable { subject = s }
                            .padding(horizontal = 22.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected text turns bold and dark on the white pill; the other option
                        // stays white on the translucent track.
                        Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, color = if (selected) primaryInk else Color.White)
                    }
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))

            // Both big cards take weight 1f, so they split the row evenly after the 10dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Answering goes through the login gate, as the other practice buttons do.
                BigEntry("顺序练习", "从第一题开始", Modifier.weight(1f), Brush.horizontalGradient(listOf(gradientStart, gradientEnd))) {
                    LoginGuard.requireLoginAndNavigate(navController, "question/order/$subject")
                }
                BigEntry("模拟考试", "全真模拟，限时交卷", Modifier.weight(1f), Brush.horizontalGradient(listOf(Color(0xFFFFA53D), Color(0xFFFF8A00)))) {
                    // The subject travels as a query argument here, while the grid routes carry it
                    // as a path segment.
                    navController.navigate("simulation_exam?subjectType=$subject")
                }
            }

            Spacer(Modifier.height(16.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .border(1.dp, cardBorder, RoundedCornerShape(18.dp))
                    .padding(vertical = 6.dp)
            ) {
                // Three entries per row; a short last row is padded with empty cells.
                entries.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        // Each cell takes weight 1f. Subject 1 has eight entries, chunked into
                        // rows of 3, 3 and 2; subject 4 has seven, in rows of 3, 3 and 1.
                        row.forEach { (title, sub, route) ->
                            GridEntry(title, sub, Modifier.weight(1f)) { navController.navigate(route) }
                        }
                        // The spacers keep a short row's cells at one third width: a row of 2 gets
                        // one spacer, a row of 1 gets two, and a full row gets none.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))

            // The two entries below use fixed routes without the subject, so they look and act the
            // same under either toggle.
            Text("科目二 · 科目三", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            Text("场地与路考的项目、流程和要点", fontSize = 11.sp, color = textHint)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BigEntry("科目二", "场地驾驶技能", Modifier.weight(1f), Brush.horizontalGradient(listOf(Color(0xFF4C8DF6), Color(0xFF2F6FE0)))) {
                    navController.navigate("subject_two")
                }
                BigEntry("科目三", "道路驾驶技能", Modifier.weight(1f), Brush.horizontalGradient(listOf(Color(0xFF8E6CEF), Color(0xFF6C4BD8)))) {
                    navController.navigate("subject_three")
                }
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * A gradient card with a title over a faded subtitle. The caller's modifier, usually a weight,
 * comes first. The clip then precedes the background and clickable, so the fill and ripple share
 * the rounded shape, and the padding lies inside the tap area.
 */
@Composable
private fun BigEntry(title: String, sub: String, modifier: Modifier, brush: Brush, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Spacer(Modifier.height(4.dp))
        // The subtitle is white at 75% alpha, so it reads as secondary on any of the gradients.
        Text(sub, fontSize = 11.sp, color = Color.White.copy(alpha = 0.75f))
    }
}

/**
 * One grid cell: a round badge with the title's first character, then the title and subtitle, all
 * centred. The whole cell, its vertical padding included, is the tap area.
 */
@Composable
private fun GridEntry(title: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 首字圆标
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) {
            // take(1) gives the first character, so 练习模式 shows 练; an empty title would leave the
            // badge blank.
            Text(title.take(1), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = primary)
        }
        Spacer(Modifier.height(6.dp))
        Text(title, fontSize = 13.sp, color = textPrimary)
        Text(sub, fontSize = 10.sp, color = textHint)
    }
}
