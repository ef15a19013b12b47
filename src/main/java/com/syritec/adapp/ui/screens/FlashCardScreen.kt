/*
 * Shows a deck of driving-rule flash cards that the user can filter by category, flip to see the
 * answer, page through, and mark as mastered. The screen keeps four pieces of state: the chosen
 * category, a paging index, whether the card is flipped, and the set of mastered card positions.
 * From the category it derives the list of visible CARDS positions, clamps the index into that
 * list and picks the current card. The mastered set is read from Prefs once when the screen is
 * first composed and written back after every toggle, as a comma-separated list of positions in
 * CARDS.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.CardBorder
import com.syritec.adapp.ui.theme.HeroGradientEnd
import com.syritec.adapp.ui.theme.HeroGradientStart
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.PrimaryInk
import com.syritec.adapp.ui.theme.Primary
import com.syritec.adapp.ui.theme.TextHint
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.Prefs

/**
 * Each entry's position in this list is its persisted identity, because the mastered set stores
 * positions; inserting or reordering entries moves saved marks onto other cards. The screen reads
 * each entry's cat, front, back and point, and cat must equal one of the middle CATS entries for
 * the card to appear under that filter.
 */
private val CARDS = listOf(
    Card("速度", "高速公路最高车速是多少？", "最高 120 km/h。同方向 2 条车道时，左侧车道最低 100；3 条以上时，最左 110、中间 90、最右 60。", "小客货 120，左道不低于 100"),
    Card("速度", "高速上能见度不足 200 米怎么开？", "开雾灯、近光灯、示廓灯、前后位灯和双闪，车速不超过 60 km/h，与前车保持 100 米以上距离。", "200 米 → 60 车速、100 米车距"),
    Card("速度", "能见度不足 100 米、不足 50 米呢？", "不足 100 米：车速不超 40 km/h，车距 50 米以上。不足 50 米：车速不超 20 km/h，并从最近出口尽快驶离高速。", "100 配 40、50 配 20，再小就下高速"),
    Card("速度", "没有中心线的公路限速多少？", "城市道路 30 km/h，公路 40 km/h。同方向只有 1 条机动车道时，城市 50、公路 70。", "无线 30/40，一道 50/70"),
    Card("速度", "高速公路 100 km/h 行驶时，车距要多少？", "车速超过 100 km/h 时，与同车道前车保持 100 米以上；低于 100 km/h 时，最小不得少于 50 米。", "过百留百米"),
    Card("记分", "饮酒后驾驶机动车怎么处罚？", "血液酒精含量 ≥20mg/100ml 且 <80mg/100ml：暂扣 6 个月驾驶证，并处 1000—2000 元罚款，一次记 12 分。", "20 起步，扣证半年记 12"),
    Card("记分", "醉酒驾驶的标准和后果？", "血液酒精含量 ≥80mg/100ml 属醉驾：吊销驾驶证，5 年内不得重新取得，并依法追究刑事责任。", "80 就是醉，五年不能再考"),
    Card("记分", "一个记分周期记满 12 分会怎样？", "驾驶证被扣留，需参加为期 7 天的道路交通安全法律法规学习，并通过科目一考试后才能清分领回。", "满 12 → 学习 7 天 + 考科一"),
    Card("记分", "闯红灯、超速 50% 以上各记几分？", "闯红灯记 6 分；超速 50% 以上记 12 分。", "红灯 6、超速过半 12"),
    Card("灯光", "夜间会车、跟车用什么灯？", "一律使用近光灯。远光会通过后视镜和风挡直射对方驾驶人，属于常见扣分项。", "会车跟车，近光到底"),
    Card("灯光", "雾天行车该开哪些灯？", "雾灯 + 近光灯 + 示廓灯 + 前后位灯 + 危险报警闪光灯；能见度过低时应驶离行车道或就近停车。", "雾天五件套，双闪别忘"),
    Card("灯光", "高速上车辆故障停车怎么警示？", "开双闪，车后 150 米处摆放警告标志，人员迅速转移到护栏外，再报警求助。普通道路为 50—100 米。", "高速 150，普通 50-100"),
    Card("灯光", "黄灯亮起时已经越过停止线，能继续走吗？", "可以继续通行。黄灯的作用是警示，已越过停止线的车辆不算闯红灯。", "过线可走，未过必停"),
    Card("证件", "驾驶证有效期怎么算？", "初次申领 6 年；6 年内每个记分周期都未记满 12 分，换发 10 年；10 年内同样表现，换发长期有效驾驶证。", "6 → 10 → 长期"),
    Card("证件", "实习期有哪些限制？", "初次领证后 12 个月为实习期，车身后部须粘贴或悬挂实习标志；实习期内不得独自驾车上高速，需持证 3 年以上驾驶人陪同。", "一年实习，上高速要人陪"),
    Card("证件", "发生交通事故后第一步做什么？", "立即停车、开启双闪、在来车方向设置警告标志；有伤员先抢救并拨打 120，同时报警，不得逃逸。", "停车—警示—救人—报警"),
    Card("证件", "小型非营运客车多久检验一次？", "6 年以内免上线检验，每 2 年申领一次检验合格标志；超过 6 年的每年检验 1 次。", "6 年免检，两年一领标")
)

/**
 * The first and last entries are not card categories but filters handled specially in the when
 * below, covering all cards and the mastered ones; the four in between are compared directly
 * against Card.cat.
 */
private val CATS = listOf("全部", "速度", "记分", "灯光", "证件", "已掌握")

private const val KEY = "flashcard_mastered"
/**
 * Splits on commas, trims each piece and keeps only pieces that parse as Int, so blank or
 * malformed pieces are dropped instead of failing; for example "3,,x, 7" yields {3, 7}.
 */
private fun loadMastered(): Set<Int> =
    Prefs.getString(KEY, "").split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
/**
 * Sorting gives a stable stored order, so {7, 3} is written as "3,7"; loadMastered reads this
 * exact format back.
 */
private fun saveMastered(s: Set<Int>) = Prefs.putString(KEY, s.sorted().joinToString(","))

@Composable
fun FlashCardScreen(navController: NavController) {
    // The category value is compared by string against CATS and Card.cat, so these spellings must
    // stay identical.
    var category by remember { mutableStateOf("全部") }
    // This index can fall outside the visible list, for example after a card is unmarked in the
    // mastered filter, so it is never used directly; pos below is the clamped value.
    var index by remember { mutableIntStateOf(0) }
    var flipped by remember { mutableStateOf(false) }
    // Loaded only on first composition; afterwards this state is the source of truth and each
    // toggle persists it.
    var mastered by remember { mutableStateOf(loadMastered()) }

    // Holds positions into CARDS, not cards, so the mastered set and the current cardIndex can be
    // compared with them directly.
    val visible = when (category) {
        "全部" -> CARDS.indices.toList()
        "已掌握" -> CARDS.indices.filter { it in mastered }
        else -> CARDS.indices.filter { CARDS[it].cat == category }
    }
    // Clamps to the last visible card, or to 0 when the list is empty. Example: visible is [2, 5],
    // index is 1, and card 5 is unmarked; visible becomes [2] and pos becomes 0 while index stays
    // 1.
    val pos = index.coerceIn(0, (visible.size - 1).coerceAtLeast(0))
    // When visible is empty this falls back to CARDS[0] only so the value is never out of range;
    // the empty branch below does not show it.
    val card = CARDS[if (pos in visible.indices) visible[pos] else 0]
    // The CARDS position of the shown card, used as the animation key and as the element added to
    // or removed from the mastered set.
    val cardIndex = if (pos in visible.indices) visible[pos] else 0

    // The angle animates between 0 and 180 over 360 ms. Tapping during the animation retargets it
    // from the current angle. Each card keeps its own angle, so a new card starts at its front
    // instead of turning back from the previous card's answer.
    val rotation by key(cardIndex) {
        animateFloatAsState(
            targetValue = if (flipped) 180f else 0f,
            animationSpec = tween(360), label = "flip"
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(PageBackground)) {
        // The whole header row is clickable and pops the back stack, so the label area acts as the
        // back button along with the arrow icon.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(HeroGradientStart, HeroGradientEnd)))
                .statusBarsPadding()
                .clickable { navController.popBackStack() }
                .padding(start = 14.dp, end = 18.dp, top = 12.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_back_left),
                contentDescription = "返回", modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(text = "考点速记卡", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                // Counts marks across the whole deck, whatever the current filter.
                Text(text = "已掌握 ${mastered.size} / ${CARDS.size} 张", fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.6f))
            }
        }

        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CATS.forEach { c ->
                    val sel = category == c
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(11.dp))
                            .background(if (sel) Primary else Color.White)
                            .border(1.dp, if (sel) Primary else CardBorder, RoundedCornerShape(11.dp))
                            .clickable { category = c; index = 0; flipped = false }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    ) {
                        Text(text = c, fontSize = 11.5.sp, color = if (sel) Color.White else TextSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // With every category in CARDS populated, only the mastered filter with nothing marked
            // can reach this placeholder.
            if (visible.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().height(300.dp)
                        .clip(RoundedCornerShape(22.dp)).background(Color.White)
                        .border(1.dp, CardBorder, RoundedCornerShape(22.dp))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = "这里还是空的", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "翻到背面的卡片，点一下「标记为已掌握」，就会收进这份清单，随时可以回来逐张过一遍。", fontSize = 12.sp, color = TextHint, textAlign = TextAlign.Center, lineHeight = 20.sp)
                }
            } else {
                // The card rotates about its vertical axis. cameraDistance is scaled by density so
                // the perspective looks the same at any screen density, and a larger distance
                // keeps the near edge from distorting too much mid-flip.
                Box(
                    modifier = Modifier.fillMaxWidth().height(300.dp)
                        .graphicsLayer { rotationY = rotation; cameraDistance = 14 * density }
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            if (rotation <= 90f)
                                Brush.verticalGradient(listOf(HeroGradientStart, HeroGradientEnd))
                            else Brush.verticalGradient(listOf(Color(0xFFF0F7EC), Color(0xFFE3F0DC)))
                        )
                        .clickable { flipped = !flipped }
                        .padding(22.dp)
                ) {
                    // The faces swap at 90 degrees, when the card is edge-on and neither face can
                    // be seen. At 90 the front still shows; any angle past it shows the back.
                    if (rotation <= 90f) {
                        Column(modifier = Modifier.fillMaxSize()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0x2BFFFFFF)).padding(horizontal = 9.dp, vertical = 3.dp)) {
                                    Text(text = card.cat, fontSize = 10.5.sp, color = Color.White)
                                }
                                Spacer(modifier = Modifier.weight(1f))
                                // One-based position within the filtered list, for example pos 0
                                // of 4 visible cards reads "1 / 4".
                                Text(text = "${pos + 1} / ${visible.size}", fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.55f))
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            Text(text = card.front, fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Color.White, lineHeight = 31.sp)
                            Spacer(modifier = Modifier.weight(1f))
                            Text(text = "点击卡片看答案", fontSize = 11.sp, color = Color.White.copy(alpha = 0.5f))
                        }
                    } else {
                        // Counter-rotate the back face so its text is not mirrored
                        Column(modifier = Modifier.fillMaxSize().graphicsLayer { rotationY = 180f }) {
                            Text(text = "答案", fontSize = 10.5.sp, color = TextHint)
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(text = card.back, fontSize = 14.sp, color = TextPrimary, lineHeight = 23.sp)
                            Spacer(modifier = Modifier.weight(1f))
                            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp)) {
                                Text(text = "口诀：${card.point}", fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = PrimaryInk)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both buttons compute the new index from the clamped pos, which also replaces
                    // any stale out-of-range index. Each one resets flipped so the next card opens
                    // on its question.
                    NavBtn("上一张", pos > 0) { index = (pos - 1).coerceAtLeast(0); flipped = false }
                    // With a single visible card both this and the previous button are disabled,
                    // since pos is 0 and visible.size - 1 is 0.
                    NavBtn("下一张", pos < visible.size - 1) { index = (pos + 1).coerceAtMost(visible.size - 1); flipped = false }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Recomputed on every composition from cardIndex, so the button follows whichever
                // card is showing.
                val isMastered = cardIndex in mastered
                Box(
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isMastered) Color(0xFFE9F5E4) else Color.White)
                        .border(1.dp, if (isMastered) Primary else CardBorder, RoundedCornerShape(14.dp))
                        .clickable {
                            // A new Set is assigned rather than the old one changed, so the state
                            // write triggers recomposition. Adding a position that is already
                            // present has no effect on the set.
                            mastered = if (isMastered) mastered - cardIndex else mastered + cardIndex
                            // Written after every toggle, so marks survive leaving the screen
                            // without a separate save step.
                            saveMastered(mastered)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isMastered) "已掌握 · 点击取消" else "标记为已掌握",
                        fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                        color = if (isMastered) PrimaryInk else TextSecondary
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // This note sits outside the if/else, so it appears under both the card and the empty
            // placeholder.
            Text(
                text = "卡片内容依据《道路交通安全法》及其实施条例、现行记分规定整理，仅作速记辅助；具体考题以当地车管所为准。",
                fontSize = 10.5.sp, color = TextHint, textAlign = TextAlign.Start, lineHeight = 17.sp
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Declared on RowScope so that weight(1f) is available, which makes the two buttons split the row
 * equally. When disabled, clickable ignores taps, and the grey fill and hint-coloured text show
 * that state.
 */
@Composable
private fun RowScope.NavBtn(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.weight(1f).height(44.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (enabled) Color.White else Color(0xFFF0F2EE))
            .border(1.dp, CardBorder, RoundedCornerShape(13.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, fontSize = 12.5.sp, color = if (enabled) TextPrimary else TextHint)
    }
}
