/*
 * Shows a two-tab screen: the first tab holds wrong-answer statistics and a button to clear wrong
 * marks, the second holds the count of collected questions, and both share a tips banner and a
 * list of related chapters. State lives in remembered holders inside WrongQuestionsScreen; a
 * LaunchedEffect fills them once on entry, through loadStats for the counters and through
 * SubjectViewModel and TopicService for the chapter list. clearWrongMarks writes to the DAO and to
 * Prefs, then reuses loadStats so the counters recompose. Taps lead to other routes through the
 * NavController, and some first check for an empty list before going through LoginGuard.
 */
package com.syritec.adapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.Primary
import com.syritec.adapp.ui.theme.TextHint
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.LoginGuard
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.SubjectViewModel
import java.net.URLEncoder

@Composable
fun WrongQuestionsScreen(navController: NavController) {
    val context = LocalContext.current
    // The tab index decides which card content is drawn. The header tabs write it directly as
    // their list index, so the tab order in the list must match these values.
    val selectedTab = remember { mutableIntStateOf(0) } // 0=错题本, 1=收藏夹
    val wrongTotal = remember { mutableIntStateOf(0) }
    val wrongToday = remember { mutableIntStateOf(0) }
    val wrongRate = remember { mutableIntStateOf(0) }
    val collectCount = remember { mutableIntStateOf(0) }
    // Each pair holds a chapter name and the question count shown beside it. It starts empty, so
    // the empty-state text shows until the effect finishes.
    val chapters = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // The Unit key runs this block once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // If loadStats throws, the catch below still clears the chapters, and any counters not
            // yet assigned stay at 0.
            loadStats(wrongTotal, wrongToday, wrongRate, collectCount)

            // Blank chapter names are dropped and repeats removed. For example, chapters ["A", "",
            // "A", "C"] become ["A", "C"].
            val wrongChapters = SubjectViewModel.getWrongPracticeTopics(1)
                .map { it.topicChapter }
                .filter { it.isNotEmpty() }
                .distinct()

            val allChapters = TopicService.getChaptersWithCount(1)

            // The filter keeps the order of allChapters, not the order of the wrong topics. With
            // allChapters [("A",10),("B",5),("C",8)] and wrong chapters ["A","C"], the result is
            // [("A",10),("C",8)]. If no wrong chapter matches any name in allChapters, the list
            // ends up empty and shows the empty-state text.
            chapters.value = if (wrongChapters.isNotEmpty()) {
                allChapters.filter { wrongChapters.contains(it.first) }
            } else {
                // When there are no wrong topics, the first five chapters are shown instead, so
                // the section is not blank for a new user.
                allChapters.take(5)
            }
        } catch (_: Exception) {
            chapters.value = emptyList()
        }
    }

    // Children are stacked in declaration order, so the scrolling content drawn later would cover
    // the header row unless that row's zIndex lifts it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF2F2F7))) {
        // Blue gradient background
        Image(
            painter = painterResource(R.drawable.img_blue_gradient_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            contentScale = ContentScale.Crop
        )

        // Header row: back button followed by the tabs
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .zIndex(1f)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Back button
            Text(
                text = "‹",
                color = Color(0xFF1A1A2E),
                fontSize = 30.sp,
                modifier = Modifier
                    .size(40.dp)
                    .clickable { navController.popBackStack() },
                textAlign = TextAlign.Center
            )
            // Each tab's Column fills a weighted share of the remaining width. Its top Spacer
            // pushes the title and underline to the bottom of the 44dp box.
            Spacer(Modifier.width(8.dp))
            // Tabs
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                listOf("错题本", "收藏夹").forEachIndexed { index, title ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clickable { selectedTab.intValue = index },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = title,
                            color = if (selectedTab.intValue == index) Primary else TextSecondary,
                            fontSize = 20.sp,
                            fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal
                        )
                        Spacer(Modifier.height(6.dp))
                        // The underline is drawn for every tab and only turns transparent when
                        // unselected, so switching tabs never changes the layout height.
                        Box(
                            modifier = Modifier
                                .width(36.dp)
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (selectedTab.intValue == index) Primary else Color.Transparent)
                        )
                    }
                }
            }
        }

        // The top padding is applied after verticalScroll, so the 130dp gap is part of the
        // scrolled content. The card starts over the 220dp gradient image and scrolls up beneath
        // the raised header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 130.dp)
                .padding(horizontal = 16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(horizontal = 20.dp, vertical = 24.dp)
            ) {
                if (selectedTab.intValue == 0) {
                    // 三列统计
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        StatItem(wrongTotal.intValue.toString(), "错题总数", Color(0xFF333333))
                        // Only this stat is tappable. Its decision rests on the full wrong-topic
                        // list from SubjectViewModel, not on the wrongToday number shown. An empty
                        // list gives a toast, and anything else goes through LoginGuard to the
                        // wrong-question route.
                        StatItem(wrongToday.intValue.toString(), "今日错题", Color(0xFF333333), onClick = {
                            if (SubjectViewModel.getAllWrongPracticeTopics().isEmpty()) {
                                Toast.makeText(context, "暂时没有错题", Toast.LENGTH_SHORT).show()
                            } else {
                                LoginGuard.requireLoginAndNavigate(navController, "question/wrong/1")
                            }
                        })
                        // The rate is already a whole percent from loadStats, so the percent sign
                        // is only added for display.
                        StatItem("${wrongRate.intValue}%", "错题率", Error)
                    }
                    Spacer(Modifier.height(16.dp))
                    // The tap calls clearWrongMarks with the same state holders, so the three
                    // counters and the collect count refresh in place. The chapter list is not
                    // passed in and keeps its current contents.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(Color(0xFFFFEBEE))
                            .clickable { clearWrongMarks(context, wrongTotal, wrongToday, wrongRate, collectCount) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("清除错题标记", color = Error, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                } else {
                    // The whole count column is the tap target. It uses the same pattern as the
                    // today stat: a toast when no collected topics exist, otherwise LoginGuard and
                    // the collect route.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                if (TopicService.getAllCollectedTopics().isEmpty()) {
                                    Toast.makeText(context, "暂时没有收藏题目", Toast.LENGTH_SHORT).show()
                                } else {
                                    LoginGuard.requireLoginAndNavigate(navController, "question/collect/1")
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(collectCount.intValue.toString(), color = Color(0xFF333333), fontSize = 36.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("收藏题数", color = TextHint, fontSize = 15.sp)
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Mnemonic hint box
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFFE0B2))
                        .clickable { navController.navigate("shorthand_mnemonic") }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_skill_book),
                        contentDescription = null,
                        modifier = Modifier.width(24.dp).height(25.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("查看技巧，减少错题", color = Color(0xFF8B4513), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(2.dp))
                        Text("提高考试通过率", color = Color(0xFFA0522D), fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFF8B4513))
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("去看看", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Related chapter practice
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(horizontal = 20.dp, vertical = 18.dp)
            ) {
                Text("相关资料练习", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                if (chapters.value.isEmpty()) {
                    Text("暂无相关资料", color = TextHint, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), textAlign = TextAlign.Center)
                } else {
                    // Destructuring the pair gives the name used both as the label and as the
                    // route segment. The count is only displayed.
                    chapters.value.forEachIndexed { index, (name, count) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { navController.navigate("chapter_questions/1/" + URLEncoder.encode(name, "UTF-8")) }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.size(28.dp).clip(RoundedCornerShape(14.dp)).background(Primary), contentAlignment = Alignment.Center) {
                                // The badge shows a 1-based position in the filtered list, not a
                                // chapter number from the data.
                                Text("${index + 1}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(name, color = Color(0xFF333333), fontSize = 15.sp, modifier = Modifier.weight(1f))
                            Text("${count}题", color = TextHint, fontSize = 14.sp)
                            Spacer(Modifier.width(4.dp))
                            Text("›", color = Color(0xFFCCCCCC), fontSize = 18.sp)
                        }
                        // Dividers go only between rows: with three chapters, indices 0 and 1 get
                        // one and index 2 does not.
                        if (index < chapters.value.size - 1) Divider(color = Color(0xFFF0F0F0), thickness = 1.dp)
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws a value over a label. It is clickable only when onClick is given, which is why the total
 * and rate stats do not respond to taps.
 */
@Composable
private fun StatItem(
    value: String,
    label: String,
    color: Color,
    onClick: (() -> Unit)? = null
) {
    Column(
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = color, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = TextHint, fontSize = 14.sp)
    }
}

/**
 * Reads one stats object from the DAO and copies its fields into the screen's state holders.
 * Writing intValue triggers recomposition of every Text that reads them. The collect count comes
 * from a separate TopicService call, not from the stats object.
 */
private fun loadStats(wrongTotal: MutableIntState, wrongToday: MutableIntState, wrongRate: MutableIntState, collectCount: MutableIntState) {
    val stats = TopicService.topicDao.getWrongQuestionStats()
    wrongTotal.intValue = stats.totalWrongQuestions
    wrongToday.intValue = stats.todayWrongQuestions
    // The rate uses only today's numbers, and integer division truncates: 3 wrong of 7 answered
    // gives 300 / 7 = 42. With no answers today the rate is 0, which also avoids division by zero.
    wrongRate.intValue = if (stats.todayAnsweredCount > 0) {
        stats.todayWrongQuestions * 100 / stats.todayAnsweredCount
    } else 0
    collectCount.intValue = TopicService.getAllCollectedTopics().size
}

private fun clearWrongMarks(
    context: Context,
    wrongTotal: MutableIntState, wrongToday: MutableIntState,
    wrongRate: MutableIntState, collectCount: MutableIntState
) {
    // Order matters here. Marks and the saved practice keys are cleared first, so the loadStats
    // call below reads the post-clear numbers instead of the old ones.
    TopicService.topicDao.clearWrongMarks()
    // Prefs entries whose keys start with either prefix are removed.
    Prefs.removeByPrefix(listOf("practice_state_", "practice_progress_"))
    loadStats(wrongTotal, wrongToday, wrongRate, collectCount)
    // The toast is shown after the reload, so the counters have already been updated by the time
    // the message appears.
    Toast.makeText(context, "错题标记已清除", Toast.LENGTH_SHORT).show()
}
