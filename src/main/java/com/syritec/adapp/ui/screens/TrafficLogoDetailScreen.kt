/*
 * Shows one sign, looked up by the group and name route arguments. It reads
 * TrafficLogoViewModel.groups and starts a load through TrafficLogoLoad while the list is empty.
 * It then finds the group and the sign inside it by exact string match. It shows one of three
 * things: a loading line, a not-found line, or a card with the group's shape at 120.dp followed by
 * the sign's meaning.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.viewmodel.TrafficLogoViewModel

/** 交通标志：单个标志的图形与含义。*/
@Composable
fun TrafficLogoDetailScreen(navController: NavController, group: String, name: String) {
    val groups by TrafficLogoViewModel.groups.collectAsState()
    TrafficLogoLoad(groups.isEmpty())
    // Exact match, so the argument must come back identical to the group name that the list screen
    // encoded.
    val signGroup = groups.find { it.group == group }
    // The name is searched only within the found group; if several signs share it, the first one
    // wins.
    val sign = signGroup?.signs?.find { it.name == name }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // The header shows the requested name and group even while loading or when nothing
        // matches.
        MenuHeader(navController, name, group)

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            when {
                // The empty list is tested first, so a screen opened before loading finishes shows
                // 加载中… instead of saying the sign is missing.
                groups.isEmpty() -> Text("加载中…", fontSize = 12.sp, color = textHint)
                // Both are local vals, so after these null checks the else branch can use them as
                // non-null through smart casts.
                signGroup == null || sign == null -> Text("没有找到该标志", fontSize = 12.sp, color = textHint)
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.White)
                            .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
                            .padding(vertical = 28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The shape and colour come from the group, so every sign in one group
                        // gets the same figure here.
                        SignPlaceholder(signGroup.group, signGroup.color, 120.dp)
                        Spacer(Modifier.height(16.dp))
                        Text(sign.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        Spacer(Modifier.height(4.dp))
                        Text(signGroup.group, fontSize = 11.sp, color = textHint)
                    }
                    Spacer(Modifier.height(14.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(cardBlue)
                            .padding(14.dp)
                    ) {
                        Text("含义", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = primaryInk)
                        Spacer(Modifier.height(6.dp))
                        // The meaning may run over several lines; lineHeight sets their spacing.
                        Text(sign.meaning, fontSize = 13.sp, color = textSecondary, lineHeight = 21.sp)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
