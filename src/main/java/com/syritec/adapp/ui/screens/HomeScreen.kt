/*
 * Hosts a four-tab home page behind a flat bottom navigation bar. HomeScreen holds the selected
 * tab index in saveable state and passes it, with a setter, to FlatNavBar. FlatNavBar reports taps
 * by each item's position in NAV_ITEMS, and that index decides which tab screen fills the Scaffold
 * body. The dashboard tab can also switch tabs through its callbacks, so the order of NAV_ITEMS
 * must stay in step with the branches of the when below.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.divider
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary

@Composable
fun HomeScreen(navController: NavController) {
    // 持久化 Tab 状态，配置变更（如深浅色切换）后自动恢复
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // With zero content insets, the padding handed to the content covers only the bottom bar's
    // measured height, so tab screens are not drawn under it.
    Scaffold(
        bottomBar = { FlatNavBar(selectedTab) { selectedTab = it } },
        containerColor = pageBackground,
        contentWindowInsets = WindowInsets(0)           // 内容区 padding 由下方手动处理
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Index 0 shows the dashboard, 1 the question bank and 2 training; any other value,
            // such as 3 from the fourth bar item, falls to the profile screen.
            when (selectedTab) {
                // These callbacks write the same state the bar reads, so jumping from the
                // dashboard also moves the bar's highlight to item 1 or 2.
                0 -> HomeDashScreen(navController,
                                    onGoBank     = { selectedTab = 1 },
                                    onGoTraining = { selectedTab = 2 })
                1 -> QuestionBankTabScreen(navController)
                2 -> TrainingTabScreen(navController)
                else -> MineScreen(navController, showBack = false)
            }
        }
    }
}

/* ── 扁平底部导航（无阴影，主色指示线）── */
private val NAV_ITEMS = listOf(
    NavItem(R.drawable.ic_tab_home_normal,  "首页"),
    NavItem(R.drawable.ic_tab_bank_normal,  "题库"),
    NavItem(R.drawable.ic_tab_train_normal, "训练"),
    NavItem(R.drawable.ic_tab_mine_normal,  "我的")
)

/**
 * Stateless bar: selected only drives styling, and onSelect receives the tapped item's index in
 * NAV_ITEMS.
 */
@Composable
private fun FlatNavBar(selected: Int, onSelect: (Int) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // The 1dp divider sits outside the navigation-bar padding, so it stays at the top edge of
        // the bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(divider))
        // Padding comes before height, so the row is 60dp of content plus the system
        // navigation-bar inset.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top
        ) {
            // weight(1f) gives every item an equal share of the width.
            NAV_ITEMS.forEachIndexed { index, item ->
                val isActive = selected == index
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelect(index) },
                    verticalArrangement   = Arrangement.Center,
                    horizontalAlignment   = Alignment.CenterHorizontally
                ) {
                    // 顶部主色指示线
                    Box(
                        Modifier
                            .width(18.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (isActive) primary else Color.Transparent)
                    )
                    // The indicator above is always laid out and only turns transparent when
                    // inactive, so icons and labels line up across all items.
                    Spacer(Modifier.height(5.dp))
                    // The label doubles as the icon's content description.
                    Icon(
                        painterResource(item.icon),
                        item.label,
                        Modifier.size(22.dp),
                        tint = if (isActive) primary else Color(0xFF9AA39A)
                    )
                    Spacer(Modifier.height(2.dp))
                    // Inactive text uses the same gray as the inactive icon tint, and only the
                    // active label is bold.
                    Text(
                        item.label,
                        fontSize   = 10.5.sp,
                        color      = if (isActive) primary else Color(0xFF9AA39A),
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/**
 * icon holds a drawable resource id, which is passed to painterResource.
 */
private data class NavItem(val icon: Int, val label: String)
