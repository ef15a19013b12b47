/*
 * Home tab: a gradient header with the stored city, a settings link and an avatar, then a card
 * with today's progress gauge and two shortcut tiles. The city, today's count and the daily goal
 * are each read once when the tab enters composition. The count and goal become a 0 to 1 progress
 * value that drives both the gauge and the text beside it. The city chip, settings, avatar and
 * dashboard card navigate with the NavController. The two tiles call onGoBank and onGoTraining
 * instead, so the host switches tab.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashOrange
import com.syritec.adapp.ui.theme.dashTrack
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.util.StudyPlanStore

/** 首页 Tab：题库城市、今日进度仪表盘，以及去题库 / 训练 Tab 的快捷入口。 */
@Composable
fun HomeDashScreen(navController: NavController, onGoBank: () -> Unit, onGoTraining: () -> Unit) {
    // Read when the tab enters composition, so a city picked on the picker page shows on return.
    val city = remember { Prefs.getString("home_city", "全国") }
    // Like the city, both numbers are remembered without keys. The gauge keeps the values from
    // when the tab entered composition and is not re-read while the tab stays composed.
    val todayCount = remember { StudyPlanStore.todayCount() }
    val dailyGoal = remember { StudyPlanStore.dailyGoal() }
    // Same clamp as the study plan ring: never past a full gauge, 0 when there is no goal.
    val progress = if (dailyGoal > 0) (todayCount.toFloat() / dailyGoal).coerceIn(0f, 1f) else 0f

    // Outer column: the gradient header stays fixed, and only the content column below it scrolls.
    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                .statusBarsPadding()
                .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 18.dp)
        ) {
            // City chip on the left; the weighted Spacer pushes 设置 and the avatar to the right
            // edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 城市：点选进入城市列表
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .clickable { navController.navigate("city_picker") }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows 全国 when no city has been stored under home_city.
                    Text(city, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text("▾", fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f))
                }
                Spacer(Modifier.weight(1f))
                Text(
                    "设置",
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { navController.navigate("settings") }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    fontSize = 13.sp, color = Color.White
                )
                // 头像：打开带返回键的「我的」页
                Image(
                    painter = painterResource(R.drawable.ic_avatar_new),
                    contentDescription = "头像",
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable { navController.navigate("mine") }
                )
            }
            Spacer(Modifier.height(14.dp))
            Text("满分驾考通", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Spacer(Modifier.height(4.dp))
            Text("科一 · 科四 全真题库", fontSize = 12.sp, color = Color(0xFFBFE6BF))
        }

        // Scrolls on its own below the header, with 16 dp side padding shared by all cards.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))

            // 今日进度仪表盘：点进学习计划
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
                    .clickable { navController.navigate("study_plan") }
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Gauge: a track arc of 240° plus an orange arc of progress times 240°, both
                    // starting at 150°.
                    Canvas(modifier = Modifier.size(92.dp)) {
                        // The same 240° arc as the splash gauge, opening at the bottom.
                        val strokeW = 9.dp.toPx()
                        // The radius is inset by half the stroke so the outer edge of the stroke
                        // touches the canvas edge. On the 92 dp canvas, 46 minus 4.5 gives 41.5
                        // dp.
                        val r = size.minDimension / 2 - strokeW / 2
                        // Centres the bounding square of the arc in the canvas, even when the
                        // canvas is not square.
                        val topLeft = Offset(size.width / 2 - r, size.height / 2 - r)
                        // Compose measures angles clockwise from 3 o'clock. So 150° plus 240° ends
                        // at 390°, which is 30°, leaving the 120° gap centred at the bottom.
                        drawArc(color = dashTrack, startAngle = 150f, sweepAngle = 240f, useCenter = false, topLeft = topLeft, size = Size(r * 2, r * 2), style = Stroke(width = strokeW, cap = StrokeCap.Round))
                        // Skipped at zero so that an empty day shows the track alone.
                        if (progress > 0f) {
                            // Example: 15 of 30 done gives progress 0.5 and a 120° sweep ending at
                            // 270°, straight up. A met goal sweeps the whole track, because
                            // progress is clamped at 1.
                            drawArc(color = dashOrange, startAngle = 150f, sweepAngle = progress * 240f, useCenter = false, topLeft = topLeft, size = Size(r * 2, r * 2), style = Stroke(width = strokeW, cap = StrokeCap.Round))
                        }
                    }
                    // The Box alignment centres the count and the goal over the gauge.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$todayCount", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        Text("/ $dailyGoal 题", fontSize = 10.sp, color = textHint)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("今日练习", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    Spacer(Modifier.height(4.dp))
                    // dailyGoal in 1..todayCount is true only when the goal is positive and
                    // reached. Goal 30 with 12 done reads 还差 18 题. Goal 0 falls to the else branch
                    // and reads 还差 0 题, because maxOf keeps the count from going negative.
                    Text(
                        if (dailyGoal in 1..todayCount) "今日目标已达成" else "还差 ${maxOf(dailyGoal - todayCount, 0)} 题完成今日目标",
                        fontSize = 11.5.sp, color = textHint
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("学习计划 ›", fontSize = 12.sp, color = primary, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(16.dp))

            // These two switch tabs through the lambdas rather than navigating.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both tiles get weight 1f and split the row around the 10 dp gap.
                DashShortcut("题库练习", "科一 · 科四 练习与模拟考试", Modifier.weight(1f), Brush.horizontalGradient(listOf(gradientStart, gradientEnd)), onGoBank)
                DashShortcut("专项训练", "灯光、口诀、标志、速记卡", Modifier.weight(1f), Brush.horizontalGradient(listOf(Color(0xFFFFA53D), Color(0xFFFF8A00))), onGoTraining)
            }

            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * Builds on the caller's modifier, which carries the row weight, then adds the fixed 84 dp height,
 * clip, brush and click. SpaceBetween keeps the title at the top and the subtitle at the bottom.
 */
@Composable
private fun DashShortcut(title: String, sub: String, modifier: Modifier, brush: Brush, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .height(84.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Text(sub, fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.8f))
    }
}
