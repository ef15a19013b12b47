/*
 * Renders a scrolling reference page about motorcycle licences: a tappable header that pops the
 * navigation back stack, a three-way licence picker, the picked licence's scope, a numbered exam
 * list, a highlight card for the second exam's three items, a list of riding rules, and a closing
 * note. All content comes from three private lists at file level plus one inline list, so the page
 * needs no loading step. The only mutable state is the selected licence code, which is read from
 * Prefs when first composed and written back to Prefs on every chip tap. The picker and the scope
 * panel both read that one state, so a tap updates both in the same recomposition.
 */
package com.syritec.adapp.ui.screens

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.util.Prefs

/**
 * Order matters here: the chips render left to right in this order, and the scope panel falls back
 * to index 1 (the E entry) when the stored code matches none of these codes. Codes must stay
 * unique, or more than one chip would show as selected.
 */
private val LICENSES = listOf(
    MotoLicense("D", "普通三轮摩托车", "发动机排量大于 50ml 或最高设计车速大于 50km/h 的三轮摩托车；准驾 E、F。"),
    MotoLicense("E", "普通二轮摩托车", "发动机排量大于 50ml 或最高设计车速大于 50km/h 的二轮摩托车；准驾 F。"),
    MotoLicense("F", "轻便摩托车", "发动机排量小于等于 50ml，最高设计车速小于等于 50km/h 的摩托车。")
)

/**
 * Each entry becomes one bordered card, in list order, with the title beside an accent bar and the
 * body below it.
 */
private val RULES = listOf(
    Rule("安全头盔", "驾驶人和乘坐人都必须佩戴安全头盔并系好系带。未按规定佩戴属于违法行为，也是摩托车事故最主要的致伤原因。"),
    Rule("载人限制", "普通二轮摩托车后座不得乘坐未满 12 周岁的未成年人；轻便摩托车（F 证）不得载人。"),
    Rule("载物规定", "载物高度从地面起不得超过 1.5 米，长度不得超出车身 0.2 米，宽度左右各不得超出车把 0.15 米。"),
    Rule("车道选择", "同方向有 2 条以上机动车车道时，应当在最右侧车道行驶；设有摩托车专用道的，走专用道。"),
    Rule("上高速", "设计最高时速低于 70km/h 的摩托车不得进入高速公路。允许通行的地区通常要求戴头盔、不得载人、最高车速不超过 80km/h，具体以当地规定为准。"),
    Rule("路口与转弯", "转弯前应减速、打转向灯并观察后方；通过没有信号灯的路口，让右方道路来车先行，不得争道抢行。")
)

/**
 * Pairs of exam title to short description; the list position, plus one, becomes the number shown
 * in each badge, so reordering also renumbers.
 */
private val EXAMS = listOf(
    "科目一" to "理论考试，50 题，90 分及格",
    "科目二" to "场地驾驶：桩考、坡道定点停车和起步、通过单边桥",
    "科目三" to "道路驾驶技能：起步、直线行驶、变更车道、通过路口、靠边停车",
    "科目四" to "安全文明驾驶常识，50 题，90 分及格"
)

/** 摩托车专区：D/E/F 三种证的准驾车型、可考科目与行驶规则速查。*/
@Composable
fun MotoZoneScreen(navController: NavController) {
    // Uses remember, not rememberSaveable, so after the activity is recreated the value is read
    // from Prefs again; because every tap also writes to Prefs, the re-read returns the last
    // tapped code. "E" is passed as the fallback, which matches the E entry used as the fallback
    // below.
    var licenseCode by remember { mutableStateOf(Prefs.getString("moto_license", "E")) }

    Column(
        Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        // The whole header row is the back button. statusBarsPadding comes before clickable, so
        // taps in the status-bar inset do nothing while the gradient still fills it. The later
        // padding is applied after clickable, so it stays inside the touch area.
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF06302A),
                            Color(0xFF0B6B5C)
                        )
                    )
                )
                .statusBarsPadding()
                .clickable { navController.popBackStack() }
                .padding(start = 14.dp, top = 12.dp, end = 18.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_back_left),
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "摩托车专区",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "准驾车型 · 考试科目 · 通行规则",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 10.5.sp
                )
            }
        }

        // verticalScroll is applied before the horizontal padding, so the padding is part of the
        // scrolled content rather than a fixed frame around it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))

            // ========== 选择证型 ==========
            Text(text = "先确认要考哪一本", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(text = "D 覆盖 E，E 覆盖 F", color = textHint, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))

            // Top alignment keeps the chips lined up even if a longer name wraps to more lines in
            // one of them.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                LICENSES.forEach { lic ->
                    val selected = licenseCode == lic.code
                    // weight(1f) on each of the three chips splits the row width equally after the
                    // 9.dp gaps. The clip comes before background and clickable, so the fill and
                    // the ripple both follow the rounded corners.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected) Color(0xFF0B6B5C) else Color.White)
                            .border(1.dp, if (selected) Color(0xFF0B6B5C) else cardBorder, RoundedCornerShape(14.dp))
                            .clickable {
                                // Setting the state first triggers recomposition of the chips and
                                // the scope panel; the Prefs write only makes the choice outlive
                                // this composition, and does not affect the current frame.
                                licenseCode = lic.code
                                Prefs.putString("moto_license", lic.code)
                            }
                            .padding(vertical = 13.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = lic.code,
                            color = if (selected) Color.White else Color(0xFF0B6B5C),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = lic.name,
                            color = if (selected) Color.White.copy(alpha = 0.85f) else textHint,
                            fontSize = 10.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // This lookup guards against a stored value that is not D, E or F. In that case the
            // panel shows the E entry, but no chip is highlighted, because each chip compares
            // against the raw stored code.
            val lic = LICENSES.find { it.code == licenseCode } ?: LICENSES[1]
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFE8F4F1))
                    .padding(14.dp)
            ) {
                // The heading is built from the resolved entry, not from licenseCode, so it always
                // matches the scope text under it.
                Text(text = "${lic.code} 证准驾范围", color = Color(0xFF0B4A40), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = lic.scope,
                    color = Color(0xFF0B4A40).copy(alpha = 0.85f),
                    fontSize = 11.5.sp,
                    lineHeight = 18.sp
                )
            }

            Spacer(Modifier.height(22.dp))
            Text(text = "要考哪几科", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Destructures each Pair into title and desc. idx is zero-based, so the four entries
            // show the badges 1 through 4.
            EXAMS.forEachIndexed { idx, (title, desc) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE8F4F1)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "${idx + 1}",
                            color = Color(0xFF0B4A40),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(text = title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(2.dp))
                        Text(text = desc, color = textHint, fontSize = 11.sp, lineHeight = 17.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Reuses the header's two-colour gradient, so this card visually matches the top bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF06302A), Color(0xFF0B6B5C))))
                    .padding(16.dp)
            ) {
                Text(text = "科目二三个项目", color = Color(0xFF9FE0D2), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The three items here are defined inline rather than in a shared list. Each pair
                // renders as a dot, a bold item name and a dimmer tip on one row.
                listOf(
                    "桩考" to "绕桩不碰杆、不压线、不掉脚",
                    "坡道定点停车和起步" to "定点停车后 30 秒内平稳起步，不后溜",
                    "通过单边桥" to "前后轮依次上桥，中途不掉桥"
                ).forEach { (item, tip) ->
                    Row(Modifier.padding(bottom = 7.dp), verticalAlignment = Alignment.Top) {
                        // With the row aligned to the top, the 7.dp top padding pushes the 4.dp
                        // dot down so it sits beside the first line of text instead of at the
                        // row's edge.
                        Box(Modifier.padding(top = 7.dp).size(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF9FE0D2)))
                        Spacer(Modifier.width(8.dp))
                        Text(text = item, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(6.dp))
                        Text(text = tip, color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp, lineHeight = 17.sp)
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            Text(text = "上路必须知道的规则", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Uses the same card treatment as the exam rows: the outer bottom padding comes before
            // clip, then a white fill and a border.
            RULES.forEach { rule ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 4 by 13 dp rounded bar sits before each rule title as an accent, and
                        // is centred vertically against it.
                        Box(
                            Modifier
                                .width(4.dp)
                                .height(13.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFF0B6B5C))
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(text = rule.title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = rule.body,
                        color = textSecondary,
                        fontSize = 11.5.sp,
                        lineHeight = 19.sp
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // A static note on a blue card, placed after every list, closes the page.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(cardBlue)
                    .padding(14.dp)
            ) {
                Text(text = "说明", color = primaryInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "本页是摩托车准驾车型、考试科目与通行规则的速查，不含摩托车题库。题目范围与合格标准以当地车管所当期公布为准。",
                    color = primaryInk.copy(alpha = 0.82f),
                    fontSize = 11.sp,
                    lineHeight = 18.sp
                )
            }

            // Extra bottom space so the last card does not sit flush against the bottom edge of
            // the scroll.
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * code is the selection key that is compared with and written to Prefs, name is the caption under
 * each chip, and scope is the text shown in the panel below the picker.
 */
private data class MotoLicense(val code: String, val name: String, val scope: String)

/** 规则条目：标题 + 正文。 */
private data class Rule(val title: String, val body: String)
