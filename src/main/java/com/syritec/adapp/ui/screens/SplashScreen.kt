/*
 * Shows a splash screen whose gauge dial animates its progress arc and needle to 62% of the sweep,
 * then navigates to "home" after two seconds. One Animatable holds the progress. A LaunchedEffect
 * animates it in a child coroutine while a separate timer waits. The dial Canvas reads
 * progress.value as it draws, so the arc and needle redraw while the value moves. The background
 * rings, title, tag pill and bottom caption do not change.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.DashOrange
import com.syritec.adapp.ui.theme.HeroGradientEnd
import com.syritec.adapp.ui.theme.HeroGradientStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun SplashScreen(navController: NavController) {
    // remember keeps the same Animatable across recompositions, so the animation is not reset.
    // Starting at 0 means the arc begins empty.
    val progress = remember { Animatable(0f) }

    // The constant Unit key makes the effect run once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        // The animation runs in a child coroutine so the delay below counts concurrently rather
        // than after it. The 900 ms tween ends well before the 2000 ms navigation.
        launch {
            progress.animateTo(
                targetValue = 0.62f,
                animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing)
            )
        }
        delay(2000)
        // popUpTo "splash" with inclusive = true removes this destination from the back stack, so
        // pressing back on home does not return here.
        navController.navigate("home") {
            popUpTo("splash") { inclusive = true }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        HeroGradientStart,
                        HeroGradientEnd,
                    )
                )
            )
    ) {
        // ── 背景装饰圆环 ──
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2
            // The rings are centred at 42% of the height, slightly above the middle of the screen.
            val cy = size.height * 0.42f
            for (i in 1..4) {
                // For i = 1..4 the radii are 0.46, 0.62, 0.78 and 0.94 of the shorter side, so the
                // outer rings extend past the screen edges.
                drawCircle(
                    color = Color.White.copy(alpha = 0.035f),
                    radius = size.minDimension * (0.3f + i * 0.16f),
                    center = Offset(cx, cy),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── 仪表盘 ──
            Canvas(modifier = Modifier.size(168.dp)) {
                val cx = size.width / 2
                val cy = size.height / 2
                // The radius is 40% of the 168 dp canvas, about 67 dp, which leaves room for the 9
                // dp stroke and its round caps.
                val outerR = size.minDimension * 0.40f
                // Angles are in degrees, clockwise from the positive x axis. Starting at 150° with
                // a 240° sweep ends at 390° (30°), leaving a 120° gap at the bottom.
                val start = 150f
                // At the final value of 0.62 the sweep is 0.62 × 240 = 148.8°.
                val sweep = progress.value * 240f

                // 底轨
                drawArc(
                    color = Color.White.copy(alpha = 0.16f),
                    startAngle = start,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = Offset(cx - outerR, cy - outerR),
                    size = Size(outerR * 2f, outerR * 2f),
                    style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round)
                )

                // 进度弧
                drawArc(
                    color = Color(0xFF6FE06F),
                    startAngle = start,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(cx - outerR, cy - outerR),
                    size = Size(outerR * 2f, outerR * 2f),
                    style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round)
                )

                // 刻度
                for (i in 0 until 12) {
                    // Twelve ticks split 240° into 11 gaps of about 21.8°, so the first tick sits
                    // at 150° and the last at 390°, matching both ends of the arc.
                    val angle = start + i * (240f / 11f)
                    val rad = Math.toRadians(angle.toDouble())
                    // Ticks 0, 3, 6 and 9 are major. They start at 0.7R instead of 0.79R, so they
                    // are longer, and they are also thicker and brighter.
                    val major = i % 3 == 0
                    val tickInner = Offset(
                        cx + cos(rad).toFloat() * ((if (major) 0.7f else 0.79f) * outerR),
                        cy + sin(rad).toFloat() * ((if (major) 0.7f else 0.79f) * outerR)
                    )
                    // Every tick ends at 0.9R, inside the track drawn at radius R.
                    val tickOuter = Offset(
                        cx + cos(rad).toFloat() * (0.9f * outerR),
                        cy + sin(rad).toFloat() * (0.9f * outerR)
                    )
                    drawLine(
                        color = Color.White.copy(alpha = if (major) 0.85f else 0.35f),
                        start = tickInner, end = tickOuter,
                        strokeWidth = if (major) 2.5f.dp.toPx() else 1.5f.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }

                // 指针（跟随进度）
                val needleAngle = start + sweep
                // The needle is drawn along +x and rotated about the centre. At the end of the
                // animation it points to 150 + 148.8 = 298.8°, the tip of the progress arc.
                rotate(needleAngle, pivot = Offset(cx, cy)) {
                    drawLine(
                        color = DashOrange,
                        start = Offset(cx, cy),
                        end = Offset(cx + outerR * 0.74f, cy),
                        strokeWidth = 5.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
                // The hub circles are drawn after the needle so that they cover its base.
                drawCircle(Color.White, 7.dp.toPx(), Offset(cx, cy))
                drawCircle(Color(0xFF052A0E), 3.dp.toPx(), Offset(cx, cy))
            }

            Spacer(Modifier.height(30.dp))

            // ── 应用名称 ──
            Text(
                text = "满分驾考通",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Clipping before the background gives the tag a translucent rounded pill behind its
            // padded text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.10f))
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "科一 · 科四 全真题库",
                    color = Color(0xFFBFE6BF),
                    fontSize = 13.sp
                )
            }
        }

        // ── 底部提示 ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 42.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This caption is anchored 42 dp above the bottom edge, independent of the centred
            // column.
            Text(
                text = "道路千万条 · 安全第一条",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
