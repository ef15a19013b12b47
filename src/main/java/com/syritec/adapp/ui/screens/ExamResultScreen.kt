/*
 * Lays out a mock-exam result from the values passed in: a hero card with the score and a pass or
 * fail badge, five figure cells and two buttons. Pass is decided here from the score alone, with
 * 90 as the bar. The unanswered count is derived from total minus right and wrong answers. 再考一次
 * opens a fresh simulation_exam for the same subject; 返回 and the header both only pop.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.Success
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

/** 模拟考试成绩：分数、是否合格（90 分及格）、答题数与用时；可再考一次或返回。*/
@Composable
fun ExamResultScreen(
    navController: NavController,
    subjectType: Int,
    score: Int,
    total: Int,
    correct: Int,
    wrong: Int,
    minutes: Int
) {
    // The bar is inclusive, so 90 passes and 89 fails; total, correct and wrong play no part in
    // the verdict.
    val passed = score >= 90

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // Only subjectType 4 reads 科目四; every other value, not just 1, is labelled 科目一.
        MenuHeader(navController, "考试成绩", "${if (subjectType == 4) "科目四" else "科目一"} · 模拟考试")

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                    .padding(vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Bottom alignment plus the 9 dp bottom padding on the unit lifts the small 分 off
                // the bottom edge of the 48 sp score.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("$score", fontSize = 48.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Text(" 分", fontSize = 15.sp, color = Color(0xFF9FD49F), modifier = Modifier.padding(bottom = 9.dp))
                }
                Spacer(Modifier.height(8.dp))
                // Badge colour and text both follow passed: Success with 合格, Error with 不合格.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (passed) Success else Error)
                        .padding(horizontal = 14.dp, vertical = 4.dp)
                ) {
                    Text(if (passed) "合格" else "不合格", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
                Spacer(Modifier.height(8.dp))
                Text("满分 100 分，90 分及格", fontSize = 11.sp, color = Color.White.copy(alpha = 0.66f))
            }

            Spacer(Modifier.height(14.dp))
            // Each ResultCell takes weight 1f, so the three cells split the row equally after the
            // 9 dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                ResultCell("共", "$total 题")
                ResultCell("答对", "$correct 题")
                ResultCell("答错", "$wrong 题")
            }
            Spacer(Modifier.height(9.dp))
            // This row has only two weighted cells, so each is wider than a cell in the row above.
            // Example: total 100, correct 85 and wrong 10 shows 5 未答. If correct plus wrong ever
            // exceeds total, the clamp shows 0 rather than a negative count.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Questions left blank are neither right nor wrong.
                ResultCell("未答", "${(total - correct - wrong).coerceAtLeast(0)} 题")
                ResultCell("用时", "$minutes 分钟")
            }

            Spacer(Modifier.height(20.dp))
            // Retry button: a full-width 48 dp bar with the same horizontal gradient as the other
            // primary actions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(gradientStart, gradientEnd)))
                    // The new exam takes this page's place, so Back from it skips the old result.
                    .clickable {
                        // Carries only subjectType, so the new exam receives nothing from this
                        // result.
                        navController.navigate("simulation_exam?subjectType=$subjectType") {
                            // popUpTo names the route pattern, not a filled-in path, so it must
                            // match the pattern this destination was registered with. inclusive
                            // also removes this page itself.
                            popUpTo("exam_result/{subjectType}/{score}/{total}/{correct}/{wrong}/{minutes}") { inclusive = true }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("再考一次", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.height(10.dp))
            // A plain pop, the same as tapping the header, so it returns to whatever opened the
            // result.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center
            ) {
                Text("返回", fontSize = 14.sp, color = textPrimary)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * An extension on RowScope only so it can call weight; inside the two Rows above, each cell takes
 * an equal share of the width.
 */
@Composable
private fun RowScope.ResultCell(label: String, value: String) {
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
            .padding(vertical = 14.dp)
            // Value and label read as one item
            .semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Value above label; the merged semantics reads both as one node.
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 11.sp, color = textHint)
    }
}
