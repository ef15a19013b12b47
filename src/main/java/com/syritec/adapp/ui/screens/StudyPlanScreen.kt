/*
 * Shows a study-plan page: it reads the daily goal, today's answered count, streak and per-weekday
 * counts from StudyPlanStore into Compose state, then draws them as a progress ring, goal chips, a
 * streak badge and a weekly bar chart. The four values are read when the composable first enters
 * composition, and are read again only through refresh. Picking a goal chip is the one store write
 * in this screen; it is followed by refresh so every derived view redraws. Tapping the header pops
 * the back stack, and the practice button hands its route to LoginGuard instead of navigating
 * directly.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashOrange
import com.syritec.adapp.ui.theme.dashTrack
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.util.LoginGuard
import com.syritec.adapp.util.StudyPlanStore
import java.time.LocalDate

@Composable
fun StudyPlanScreen(navController: NavController) {
    // remember keeps these across recompositions, so the store is read here only on first
    // composition; store changes made while the screen stays composed appear only after refresh
    // runs.
    var dailyGoal by remember { mutableIntStateOf(StudyPlanStore.dailyGoal()) }
    var todayCount by remember { mutableIntStateOf(StudyPlanStore.todayCount()) }
    var streak by remember { mutableIntStateOf(StudyPlanStore.streak()) }
    // Indexed in step with weekDays further down, so it is expected to hold at most seven entries,
    // Monday first, to match todayDow.
    var weekCounts by remember { mutableStateOf(StudyPlanStore.weekCounts()) }

    // Reloads all displayed values from the store
    fun refresh() {
        // Assigning the state values triggers recomposition, which recomputes progress, chip
        // selection, bar heights and the weekly totals from the new numbers.
        dailyGoal = StudyPlanStore.dailyGoal()
        todayCount = StudyPlanStore.todayCount()
        streak = StudyPlanStore.streak()
        weekCounts = StudyPlanStore.weekCounts()
    }

    // Fraction of today's goal, clamped to 0..1 and guarded against a zero goal. For example, 45
    // of 60 gives 0.75, 80 of 60 clamps to 1.0, and a goal of 0 gives 0.
    val progress = if (dailyGoal > 0) (todayCount.toFloat() / dailyGoal).coerceIn(0f, 1f) else 0f

    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                .statusBarsPadding()
                .clickable { navController.popBackStack() }
                .padding(start = 14.dp, top = 12.dp, end = 18.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(R.drawable.ic_back_left), contentDescription = "返回", modifier = Modifier.size(20.dp), colorFilter = ColorFilter.tint(Color.White))
            Spacer(Modifier.width(12.dp))
            Column {
                Text("学习计划", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text("每天练一点，考场稳一点", fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.60f))
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("今日已完成", fontSize = 11.sp, color = Color(0xFF9FD49F))
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = "$todayCount",
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                        Text(" / $dailyGoal 题", fontSize = 14.sp, color = Color(0xFF9FD49F), modifier = Modifier.padding(bottom = 7.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                    // At or above the goal this shows the reached message, so an overshoot never
                    // produces a negative remainder. A goal of 0 always counts as reached.
                    Text(
                        text = if (todayCount >= dailyGoal) "今日目标已达成" else "还差 ${dailyGoal - todayCount} 题",
                        fontSize = 11.5.sp, color = Color.White.copy(alpha = 0.66f)
                    )
                }
                Box(contentAlignment = Alignment.Center) {
                    Canvas(modifier = Modifier.size(84.dp)) {
                        val strokeW = 8.dp.toPx()
                        // The arc's bounding box is inset by half the stroke width so the stroke
                        // stays inside the canvas. With an 84dp canvas and an 8dp stroke, the
                        // radius is 42 and the arc diameter is 76, with its top-left at 4,4 in dp
                        // terms.
                        val radius = size.minDimension / 2
                        val arcSize = Size((radius - strokeW / 2) * 2, (radius - strokeW / 2) * 2)
                        val topLeft = Offset(size.width / 2 - (radius - strokeW / 2), size.height / 2 - (radius - strokeW / 2))
                        // The full 360° faint ring is the track; the orange arc draws over it
                        // starting at 12 o'clock (-90°).
                        drawArc(color = Color.White.copy(alpha = 0.18f), startAngle = -90f, sweepAngle = 360f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(width = strokeW))
                        // With nothing done, only the track is drawn. Otherwise the sweep is
                        // progress × 360, so 0.75 sweeps 270° clockwise.
                        if (progress > 0f) {
                            drawArc(
                                color = dashOrange,
                                startAngle = -90f, sweepAngle = progress * 360f, useCenter = false,
                                topLeft = topLeft, size = arcSize, style = Stroke(width = strokeW, cap = StrokeCap.Round)
                            )
                        }
                    }
                    // toInt truncates, so a progress of 0.666 shows as 66%, and 100% appears only
                    // once the count reaches the goal.
                    Text("${(progress * 100).toInt()}%", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }

            Spacer(Modifier.height(16.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(gradientStart, gradientEnd)))
                    .clickable { LoginGuard.requireLoginAndNavigate(navController, "question/order/1") },
                contentAlignment = Alignment.Center
            ) {
                Text("继续练题", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }

            Spacer(Modifier.height(22.dp))

            Text("每日目标", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            Text("目标定得小一点，更容易坚持", fontSize = 11.sp, color = textHint)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // These are the fixed goal options. A stored goal outside this list leaves every
                // chip unselected, but the ring, the remaining-count text and the weekly summary
                // still use that stored value.
                listOf(30, 60, 100, 150).forEach { goal ->
                    val selected = dailyGoal == goal
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) primary else Color.White)
                            .border(1.dp, if (selected) primary else cardBorder, RoundedCornerShape(12.dp))
                            .clickable { StudyPlanStore.setDailyGoal(goal); refresh() }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("$goal 题", fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, color = if (selected) Color.White else textSecondary)
                    }
                }
            }

            Spacer(Modifier.height(22.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("连续学习", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFFFF1E6)).padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text("$streak 天", fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = Color(0xFFB4551E))
                }
            }
            Spacer(Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .border(1.dp, cardBorder, RoundedCornerShape(18.dp))
                    .padding(horizontal = 10.dp, vertical = 16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("本周完成", fontSize = 11.5.sp, color = textSecondary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // Sums every entry of weekCounts. The goal shown beside it is the current
                    // daily goal, not a weekly total.
                    Text("共 ${weekCounts.sum()} 题 · 目标 $dailyGoal 题/天", fontSize = 10.5.sp, color = textHint)
                }
                Spacer(Modifier.height(12.dp))

                val weekDays = listOf("一", "二", "三", "四", "五", "六", "日")
                // The bar scale is the larger of the week's highest count and the daily goal. A
                // day only reaches full height when it meets the goal or is the week's best. For
                // example, with a goal of 60 and a best day of 30, that day draws at half scale.
                val maxCount = maxOf(weekCounts.maxOrNull() ?: 0, dailyGoal)
                // DayOfWeek.value runs 1 for Monday through 7 for Sunday, so subtracting 1 gives
                // 0..6, matching the Monday-first labels and the weekCounts indices.
                val todayDow = LocalDate.now().dayOfWeek.value - 1

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    weekCounts.forEachIndexed { index, count ->
                        val ratio = if (maxCount > 0 && count > 0) count.toFloat() / maxCount else 0f
                        // Empty days get a 4dp stub. Other days get 4dp plus up to 44dp, at most
                        // 48dp, which fits the 52dp slot. For example, 30 answers on a scale of 60
                        // gives 4 + 22 = 26dp.
                        val barHeight = if (ratio > 0f) (4 + 44 * ratio).dp else 4.dp
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The fixed-height, bottom-aligned container gives every bar the same
                            // baseline, so bars of different heights grow upward and the labels
                            // below stay level.
                            Box(
                                modifier = Modifier.height(52.dp),
                                contentAlignment = Alignment.BottomCenter
                            ) {
                                Box(
                                    modifier = Modifier
                                        .width(16.dp)
                                        .height(barHeight)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            when {
                                                // An empty day uses the track colour even when it is
                                                // today. The orange highlight appears only once
                                                // today has at least one answer.
                                                count == 0 -> dashTrack
                                                index == todayDow -> dashOrange
                                                else -> primary
                                            }
                                        )
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // Today's label is bolded and darkened independently of its count, so
                            // the current weekday stays marked even before any practice.
                            Text(weekDays[index], fontSize = 10.sp, fontWeight = if (index == todayDow) FontWeight.Bold else FontWeight.Normal, color = if (index == todayDow) textPrimary else textHint)
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardBlue).padding(14.dp)
            ) {
                Text("打卡规则", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = primaryInk)
                Spacer(Modifier.height(5.dp))
                // This is static text. The counting and streak reset it describes are not computed
                // in this screen, which only displays the values StudyPlanStore returns.
                Text("每答完一题计数 1 次，当天首次答题即记为打卡；连续两天没练，连续天数会重新从 1 开始。", fontSize = 11.sp, color = primaryInk.copy(alpha = 0.82f), lineHeight = 18.sp)
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}
