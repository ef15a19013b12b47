/*
 * Lists the traffic-sign groups published by TrafficLogoViewModel.groups and defines two helpers
 * that the list and detail screens also call. Each of these screens collects the groups flow and
 * passes groups.isEmpty() to TrafficLogoLoad, so the data is loaded on IO while nothing is there
 * yet. Each shows 加载中… until a non-empty list arrives. Tapping a group opens its list route with
 * the group name encoded. SignPlaceholder draws a flat, coloured shape chosen from the group name.
 */
package com.syritec.adapp.ui.screens

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.viewmodel.TrafficLogoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 交通标志：分组列表（警告、禁令、指示、指路…）。*/
@Composable
fun TrafficLogoCategoryScreen(navController: NavController) {
    // Collected as state, so the screen recomposes each time the view model publishes a new group
    // list.
    val groups by TrafficLogoViewModel.groups.collectAsState()
    // Once the list is non-empty the flag turns false and the effect does nothing more.
    TrafficLogoLoad(groups.isEmpty())

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "交通标志", "按类别认识道路交通标志")

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // While empty, the forEach below draws nothing, so this line is the only content.
            if (groups.isEmpty()) {
                Text("加载中…", fontSize = 12.sp, color = textHint)
            }
            groups.forEach { signGroup ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
                        // The group travels as one path segment, so it is encoded; the route
                        // arrives decoded.
                        .clickable { navController.navigate("traffic_logo_list/${Uri.encode(signGroup.group)}") }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each group row shows its own shape and colour at 40.dp.
                    SignPlaceholder(signGroup.group, signGroup.color, 40.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(signGroup.group, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        Spacer(Modifier.height(2.dp))
                        // Shows the number of signs held in the group's signs list.
                        Text("${signGroup.signs.size} 个标志", fontSize = 11.sp, color = textHint)
                    }
                    Text("›", fontSize = 20.sp, color = textHint)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Loads the sign file on IO when the app's own load has not finished yet. */
@Composable
internal fun TrafficLogoLoad(needed: Boolean) {
    // Read during composition because LocalContext can only be read there; the coroutine below
    // uses this captured value.
    val context = LocalContext.current
    // Keyed on needed: the effect runs when the screen enters with an empty list, and it restarts
    // when the flag flips, where false does nothing.
    LaunchedEffect(needed) {
        // Dispatchers.IO keeps the file read off the main thread; the new groups reach the screens
        // through the collected flow.
        if (needed) withContext(Dispatchers.IO) { TrafficLogoViewModel.init(context) }
    }
}

/**
 * 标志占位图：一个实心图形，颜色取自分组。警告 → 三角形，禁令/指示 → 圆形，其余 → 矩形。
 */
@Composable
internal fun SignPlaceholder(group: String, color: String, size: Dp) {
    // parseColor throws on a string it cannot read, and runCatching then falls back to textHint so
    // a shape is still drawn.
    val fill = runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(textHint)
    Canvas(modifier = Modifier.size(size)) {
        // The branches test substrings of the group name in order, so a name containing 警告 draws a
        // triangle even if it also contains 禁令 or 指示.
        when {
            "警告" in group -> drawPath(
                Path().apply {
                    // The apex is at the top centre and the base runs along the bottom edge.
                    // this@Canvas is needed because the size parameter shadows the canvas size.
                    moveTo(this@Canvas.size.width / 2, 0f)
                    lineTo(this@Canvas.size.width, this@Canvas.size.height)
                    lineTo(0f, this@Canvas.size.height)
                    close()
                },
                fill
            )
            "禁令" in group || "指示" in group -> drawCircle(fill)
            else -> drawRoundRect(fill, cornerRadius = CornerRadius(4.dp.toPx()))
        }
    }
}
