/*
 * Renders the profile tab: a gradient header with avatar and login state, a rounded card of
 * settings rows, an optional logout button and two confirmation dialogs. MineScreen keeps its
 * screen state in remembered Compose state, seeded once from UserService. The dialogs call
 * UserService and then write that state back, so the account-only row and the logout button
 * disappear in the same recomposition. Rows come from MineListItem and are separated by
 * MineListDivider. Navigation goes through the passed NavController to the login and agreement
 * routes, and showBack decides both whether a back control is drawn and whether logout or
 * deactivation pops the back stack.
 */
package com.syritec.adapp.ui.screens

import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.service.UserService
import com.syritec.adapp.ui.theme.Divider
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.GradientEnd
import com.syritec.adapp.ui.theme.GradientStart
import com.syritec.adapp.ui.theme.HeroGradientEnd
import com.syritec.adapp.ui.theme.HeroGradientStart
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.SoftShadow
import com.syritec.adapp.ui.theme.TextHint
import com.syritec.adapp.ui.theme.TextPrimary
import kotlin.random.Random

/**
 * Entry composable for the tab; when embedded without a back affordance, pass showBack = false so
 * the confirm actions stay on this screen instead of popping.
 */
@Composable
fun MineScreen(navController: NavController, showBack: Boolean = true) {
    val context = LocalContext.current
    // Read once because remember has no key, so later changes in UserService made elsewhere are
    // not picked up here; only the two dialog confirm handlers flip it.
    var isLoggedIn by remember { mutableStateOf(UserService.isLoggedIn()) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeactivateDialog by remember { mutableStateOf(false) }
    // Random.nextInt(10, 31) excludes the upper bound, so the label is between "10MB" and "30MB";
    // it is regenerated only when this composable leaves and re-enters composition.
    var cacheSize by remember { mutableStateOf(Random.nextInt(10, 31).toString() + "MB") }
    // Captured once like isLoggedIn, so the ID line shows the phone that was current when the
    // screen was first composed.
    val phone = remember { UserService.currentUser().phone }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部：渐变背景 + 底部圆角 26dp + 自带导航栏(statusBarsPadding, 40dp 返回占位)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp))
                .background(Brush.verticalGradient(listOf(HeroGradientStart, HeroGradientEnd))),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header bar with a 40dp slot on each side; the weighted title between them stays
            // centered whether or not the back control is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both branches occupy the same 40dp width, which keeps the title's center
                // identical across the two modes.
                if (showBack) {
                    Text(
                        text = "‹",
                        modifier = Modifier.size(40.dp).clickable { navController.popBackStack() },
                        color = Color.White, fontSize = 30.sp, textAlign = TextAlign.Center
                    )
                } else Spacer(modifier = Modifier.width(40.dp))
                Text(
                    text = "我的资料", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
                // Right-hand 40dp slot mirroring the left one; removing it shifts the title off
                // center.
                Spacer(modifier = Modifier.width(40.dp))
            }

            // 资料区：padding top 10 bottom 26，未登录时点击进入登录页。头像圆 84dp，白描边；下方 info。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 26.dp)
                    .then(if (!isLoggedIn) Modifier.clickable { navController.navigate("login") } else Modifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A corner radius of 42dp on an 84dp box makes the clip a full circle; the border
                // is drawn after the white fill so the semi-transparent ring sits on top of it.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(42.dp))
                        .background(Color.White)
                        .border(3.dp, Color(0x66FFFFFF), RoundedCornerShape(42.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // 74dp inside the 84dp circle leaves a 5dp white margin on every side, inside
                    // which the 3dp border is drawn.
                    Image(
                        painter = painterResource(R.drawable.ic_avatar_new),
                        contentDescription = "头像",
                        modifier = Modifier.size(74.dp)
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Logged-in users see only the ID line; a blank phone falls back to a dash
                // placeholder rather than an empty label.
                if (isLoggedIn) {
                    Text(text = "驾考ID：${phone.ifBlank { "——" }}", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                } else {
                    Text(
                        text = "未登录", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = "点击登录，享受更多服务", color = Color(0xCCFFFFFF), fontSize = 13.sp
                    )
                }
            }
        }

        // Two consecutive 12dp spacers give 24dp between the header and the card.
        Spacer(modifier = Modifier.height(12.dp))

        Spacer(modifier = Modifier.height(12.dp))

        // 列表卡：radius 22dp，shadow 6dp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(6.dp, RoundedCornerShape(22.dp), ambientColor = SoftShadow, spotColor = SoftShadow)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MineListItem(title = "联系我们", onClick = { Toast.makeText(context, "联系我们：support@app.example", Toast.LENGTH_SHORT).show() })
            MineListDivider()
            MineListItem(title = "版本更新", onClick = { Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show() })
            MineListDivider()
            // Uri.encode escapes the whole address, including its '?', '#' and '&', so it travels
            // as a single url argument and does not split the route's own query string.
            MineListItem(
                title = "用户协议",
                onClick = {
                    val url = "https://agreement.example/#/userAgreement?productId=YOUR_PRODUCT_ID"
                    val encoded = Uri.encode(url)
                    navController.navigate("agreement?url=$encoded&title=用户协议")
                }
            )
            MineListDivider()
            MineListItem(
                title = "隐私政策",
                onClick = {
                    val url = "https://agreement.example/#/userPrivacy?productId=YOUR_PRODUCT_ID"
                    val encoded = Uri.encode(url)
                    navController.navigate("agreement?url=$encoded&title=隐私政策")
                }
            )
            MineListDivider()
            // Clicking only rewrites the displayed label to "0MB" and shows a toast; the label
            // stays "0MB" until the composable is recreated.
            MineListItem(
                title = "清除缓存",
                trailing = cacheSize,
                onClick = {
                    cacheSize = "0MB"
                    Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
                }
            )
            // The divider is inside the condition so a logged-out card does not end with a
            // trailing separator line.
            if (isLoggedIn) {
                MineListDivider()
                MineListItem(title = "注销账号", titleColor = Error, onClick = { showDeactivateDialog = true })
            }
        }

        if (isLoggedIn) {
            Spacer(modifier = Modifier.height(28.dp))
            // Modifier order matters: the outer padding insets the pill, clip and background shape
            // it, clickable covers the shaped area, and the inner vertical padding enlarges the
            // tap target inside it.
            Text(
                text = "退出登录",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(GradientStart, GradientEnd)))
                    .clickable { showLogoutDialog = true }
                    .padding(vertical = 14.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.height(40.dp))
    }

    // The dialogs sit outside the Column and show only while their flag is true; every dismiss
    // path clears the flag.
    if (showLogoutDialog) {
        // On confirm, UserService.logout runs first, then local state is cleared so the
        // account-only UI is removed; the pop happens only in back-enabled mode.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    UserService.logout(); isLoggedIn = false; showLogoutDialog = false
                    if (showBack) navController.popBackStack()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("确定要退出登录吗？") }
        )
    }

    if (showDeactivateDialog) {
        // Same flow as logout but calls UserService.deactivateAccount and shows a toast before an
        // optional pop; the toast uses the captured context, so it still shows after the screen
        // leaves.
        AlertDialog(
            onDismissRequest = { showDeactivateDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    UserService.deactivateAccount(); isLoggedIn = false; showDeactivateDialog = false
                    Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
                    if (showBack) navController.popBackStack()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDeactivateDialog = false }) { Text("取消") } },
            title = { Text("注销账号") },
            text = { Text("注销后账号信息将被清除，确定要注销吗？") }
        )
    }
}

/**
 * Keeps the first three and last four characters and puts four stars between them; for
 * "12345678901" it returns "123****8901".
 */
private fun maskPhone(phone: String): String {
    // Strings shorter than 11 characters are returned unchanged, which also avoids substring range
    // errors on short input.
    if (phone.length >= 11) {
        return phone.substring(0, 3) + "****" + phone.substring(phone.length - 4)
    }
    return phone
}

/** 列表项：左右 padding 20dp、上下 18dp，文字 16sp，箭头 22sp */
@Composable
private fun MineListItem(
    title: String,
    trailing: String? = null,
    titleColor: Color = TextPrimary,
    onClick: () -> Unit
) {
    // Clickable comes before padding, so the whole padded row, not just the text, receives taps
    // and shows the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1f pushes the optional trailing value and the arrow to the right edge.
        Text(text = title, modifier = Modifier.weight(1f), color = titleColor, fontSize = 16.sp)
        // With trailing null, both the value and its 8dp gap are omitted, so the arrow sits
        // directly at the right padding.
        if (trailing != null) {
            Text(text = trailing, color = TextHint, fontSize = 15.sp)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = "›", color = Color(0xFFCCCCCC), fontSize = 22.sp)
    }
}

/** 分割线：左侧缩进 20dp，线高 0.5dp */
@Composable
private fun MineListDivider() {
    // Padding is applied before background, so the fill starts 20dp in from the left while the box
    // still spans the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .padding(start = 20.dp)
            .background(Divider)
    )
}
