/*
 * Builds the 训练 tab: a gradient header, then a scrolling column whose main content is
 * SpecialTrainingRail. The rail is given a fixed list of six SpecialEntry values. Each entry is
 * built from a drawable, three strings, a colour and a click lambda that navigates to a route with
 * no arguments. The only state used is the NavController that these lambdas capture.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

/** 训练 Tab：专项入口画在一条跑道上，每个关卡通往一个专项页面。 */
@Composable
fun TrainingTabScreen(navController: NavController) {
    // The list is rebuilt on each recomposition. Its order is the order given to the rail, which
    // the hint 从上到下依次通关 describes from top to bottom.
    val entries = listOf(
        SpecialEntry(R.drawable.ic_special_light, "灯光模拟", "科目三夜间灯光，听指令选灯光", "科三", Color(0xFFF5A623)) { navController.navigate("light_sim") },
        SpecialEntry(R.drawable.ic_special_flash, "考点速记卡", "速度、记分、灯光、证件，翻卡记要点", "记忆", Color(0xFF2F80ED)) { navController.navigate("flash_card") },
        SpecialEntry(R.drawable.ic_special_mnemonic, "速记口诀", "顺口溜记分值、罚款与时限", "口诀", Color(0xFF9B51E0)) { navController.navigate("shorthand_mnemonic") },
        SpecialEntry(R.drawable.ic_special_sign, "交通标志", "警告、禁令、指示标志分类速查", "图解", Color(0xFFE53935)) { navController.navigate("traffic_logo_category") },
        SpecialEntry(R.drawable.ic_special_moto, "摩托车专区", "D/E/F 准驾范围、考试科目与上路规则", "摩托", Color(0xFF1B998B)) { navController.navigate("moto_zone") },
        SpecialEntry(R.drawable.ic_special_plan, "学习计划", "每日目标与连续打卡", "打卡", Color(0xFF008A00)) { navController.navigate("study_plan") },
    )

    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        // The gradient is drawn before statusBarsPadding, so it extends under the status bar while
        // the padding keeps the titles clear of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
                .statusBarsPadding()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 16.dp)
        ) {
            Text("专项训练", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Color.White)
            // The subtitle is white at 60% alpha, so it sits below the title in emphasis.
            Text("一关一关练，薄弱点逐个击破", fontSize = 11.sp, color = Color.White.copy(alpha = 0.60f))
        }
        // Inside the outer Column, fillMaxSize takes the space left below the header, and only
        // this part scrolls.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text("专项入口", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            Text("从上到下依次通关", fontSize = 11.sp, color = textHint)
            Spacer(Modifier.height(12.dp))
            // The rail gets the entries in the order built above.
            SpecialTrainingRail(entries)
            Spacer(Modifier.height(24.dp))
        }
    }
}
