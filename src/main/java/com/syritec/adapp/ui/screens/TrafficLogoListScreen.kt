/*
 * Lists every sign in one group, whose name arrives as a route argument. It loads data the same
 * way as the other traffic-sign screens: it collects TrafficLogoViewModel.groups, calls
 * TrafficLogoLoad while the list is empty, and finds the group by exact name. Each row shows the
 * group's shape and the sign name, and opens the detail route for that sign.
 */
package com.syritec.adapp.ui.screens

import android.net.Uri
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.viewmodel.TrafficLogoViewModel

/** 交通标志：一个分组下的全部标志。*/
@Composable
fun TrafficLogoListScreen(navController: NavController, group: String) {
    val groups by TrafficLogoViewModel.groups.collectAsState()
    TrafficLogoLoad(groups.isEmpty())
    // Null both before the data arrives and when no group has exactly this name.
    val signGroup = groups.find { it.group == group }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // The subtitle shows the sign count once the group is found, and falls back to 交通标志
        // otherwise.
        MenuHeader(navController, group, if (signGroup != null) "共 ${signGroup.signs.size} 个标志" else "交通标志")

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            when {
                // The empty-list check comes first, so a group is not reported missing while
                // loading is still under way.
                groups.isEmpty() -> Text("加载中…", fontSize = 12.sp, color = textHint)
                signGroup == null -> Text("没有找到该类标志", fontSize = 12.sp, color = textHint)
                else -> signGroup.signs.forEach { sign ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                            // Names such as "限制速度（40 km/h）" hold "/" and spaces, so both
                            // segments are encoded.
                            .clickable { navController.navigate("traffic_logo_detail/${Uri.encode(group)}/${Uri.encode(sign.name)}") }
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every row uses the group's shape and colour at 34.dp; only the name
                        // differs between rows.
                        SignPlaceholder(signGroup.group, signGroup.color, 34.dp)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the name all the free width, so long names wrap and the
                        // › stays at the right edge.
                        Text(sign.name, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = textPrimary, modifier = Modifier.weight(1f))
                        Text("›", fontSize = 20.sp, color = textHint)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
