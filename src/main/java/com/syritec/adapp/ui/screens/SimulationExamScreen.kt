/*
 * Runs a timed mock exam for 科目一 or 科目四 and shows the drawn paper one question at a time. The
 * picks are kept in a state map keyed by question index, and a one-second countdown runs in a
 * LaunchedEffect. handIn() is called from both the 交卷 button and the countdown reaching zero. It
 * counts right and wrong answers, scales the score to 100, works out the minutes used, and
 * replaces this screen with the exam_result route. The handedIn flag lets only the first of those
 * calls navigate.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.dashOrange
import com.syritec.adapp.ui.theme.gradientEnd
import com.syritec.adapp.ui.theme.gradientStart
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.delay

/**
 * 模拟考试：科一 45 分钟、科四 30 分钟，逐题作答，交卷（或时间到）后进入成绩页。
 * The bank is smaller than a real paper, so the score is scaled to the paper drawn: all correct
 * is 100 (科一 100 × 1 分、科四 50 × 2 分 on a full paper), and 90 passes.
 */
@Composable
fun SimulationExamScreen(navController: NavController, subjectType: Int) {
    // The paper is drawn once per visit; a retake opens a new entry and so a new shuffle.
    val topics = remember(subjectType) { SubjectViewModel.getExamTopics(subjectType) }
    // Any subjectType other than 4 gets the 45-minute limit: 45 * 60 = 2700 seconds, while 4 gives
    // 30 * 60 = 1800. The title likewise treats every non-4 value as 科目一.
    val limitSeconds = (if (subjectType == 4) 30 else 45) * 60
    // Zero-based position of the question on screen; the 上一题/下一题 buttons are disabled at the ends,
    // which keeps it within 0..topics.size - 1.
    var index by remember { mutableIntStateOf(0) }
    // Question index -> the picked keys joined by commas ("A", "A,C"); blanks have no entry.
    val answers = remember { mutableStateMapOf<Int, String>() }
    // Seconds left. It drives the clock text, and handIn subtracts it from limitSeconds to get the
    // time used.
    var remaining by remember { mutableIntStateOf(limitSeconds) }
    // Set by the first handIn call and never cleared while this screen is shown.
    var handedIn by remember { mutableStateOf(false) }

    // Unanswered questions count as neither right nor wrong; the result page shows them as 未答.
    fun handIn() {
        // A second call returns here, for example from a double tap or from the timer ending
        // before the screen has left, so the result route is pushed at most once.
        if (handedIn) return
        handedIn = true
        val total = topics.size
        // Only answered questions are checked, each against its stored comma-joined key string.
        val correct = answers.count { (i, a) -> topics[i].isCorrectAnswer(a) }
        val wrong = answers.size - correct
        // Integer division rounds down. For example, 87 correct of 100 gives 87, 45 of 50 gives
        // 90, and 44 of 50 gives 88. An empty paper gives 0 instead of dividing by zero.
        val score = if (total > 0) correct * 100 / total else 0
        // Whole minutes, rounded up, so a quick hand-in still shows 1 minute.
        val minutes = (limitSeconds - remaining + 59) / 60
        // The exam leaves the back stack, so Back from the result returns to where it was opened.
        navController.navigate("exam_result/$subjectType/$score/$total/$correct/$wrong/$minutes") {
            // popUpTo is given the route pattern with its {subjectType} placeholder, so it matches
            // this destination whatever subject was passed.
            popUpTo("simulation_exam?subjectType={subjectType}") { inclusive = true }
        }
    }

    // 倒计时：时间到自动交卷
    LaunchedEffect(Unit) {
        // Each pass waits one second and then decrements, so the loop stops exactly at 0. Keyed on
        // Unit, the effect starts once and is cancelled when the screen leaves composition.
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
        // Reached only when the time runs out; if the screen was already left, the coroutine is
        // cancelled before getting here.
        handIn()
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "模拟考试 · ${if (subjectType == 4) "科目四" else "科目一"}", "满分 100 分，90 分及格") {
            // Shows mm:ss from the remaining seconds. For example, 2700 shows 45:00 and 299 shows
            // 04:59, which is also the first value below 300 that turns the clock dashOrange.
            Text(
                text = "%02d:%02d".format(remaining / 60, remaining % 60),
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
                color = if (remaining < 300) dashOrange else Color.White
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // With an empty bank, only the message and the 交卷 button are shown; handing in then
            // gives a score of 0 out of 0.
            if (topics.isEmpty()) {
                Text("题库暂无试题", fontSize = 13.sp, color = textHint)
            } else {
                val topic = topics[index]
                // topicType 1 is labelled as true/false and 3 as multiple choice; any other value
                // is treated as single choice.
                val typeLabel = when (topic.topicType) { 1 -> "判断题"; 3 -> "多选题"; else -> "单选题" }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("第 ${index + 1} / ${topics.size} 题 · $typeLabel", fontSize = 11.5.sp, color = textHint)
                    Spacer(Modifier.weight(1f))
                    // Counts map entries. Because clearing the last pick of a multiple-choice
                    // question removes its entry, this equals the number of questions with at
                    // least one pick.
                    Text("已答 ${answers.size} 题", fontSize = 11.5.sp, color = textHint)
                }
                Spacer(Modifier.height(10.dp))
                Text(topic.decodedTopic(), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary, lineHeight = 25.sp)
                Spacer(Modifier.height(16.dp))

                // True/false questions take their options from judgeOptions, all others from
                // decodedOptions. Each option is a key plus its display text.
                val options = if (topic.topicType == 1) topic.judgeOptions() else topic.decodedOptions()
                // Turns the stored string back into keys. An unanswered question gives an empty
                // list, because splitting "" yields one empty string, which the filter drops.
                val picked = answers[index].orEmpty().split(",").filter { it.isNotEmpty() }
                options.forEach { (key, text) ->
                    val selected = key in picked
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) Color(0xFFE9F5E4) else Color.White)
                            .border(1.5.dp, if (selected) primary else cardBorder, RoundedCornerShape(16.dp))
                            .clickable {
                                // 多选题可选多个，再点一次取消；其余题型点选即作答，可改选
                                if (topic.topicType == 3) {
                                    // Toggling keeps the keys sorted, so picking C and then A
                                    // stores "A,C", the same string as picking A and then C.
                                    val next = (if (selected) picked - key else picked + key).sorted()
                                    // Removing the last pick deletes the entry, so the question
                                    // counts as unanswered again instead of being stored as an
                                    // empty answer.
                                    if (next.isEmpty()) answers.remove(index) else answers[index] = next.joinToString(",")
                                } else {
                                    // Overwrites any earlier pick, so these question types always
                                    // hold exactly one key.
                                    answers[index] = key
                                }
                            }
                            .padding(horizontal = 18.dp, vertical = 15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(key, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (selected) primary else textPrimary)
                        Spacer(Modifier.width(14.dp))
                        Text(text, fontSize = 14.sp, color = textPrimary)
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Moving only changes index; answers survive because they are keyed by index.
                    ExamNavBtn("上一题", index > 0) { index-- }
                    ExamNavBtn("下一题", index < topics.size - 1) { index++ }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Handing in is open at any time; unanswered questions are simply left out of the
            // right and wrong counts.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(gradientStart, gradientEnd)))
                    .clickable { handIn() },
                contentAlignment = Alignment.Center
            ) {
                Text("交卷", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A half-width navigation button. As a RowScope extension it can take weight(1f), so the two
 * buttons split the row evenly. When disabled it is drawn grey and clickable(enabled = false)
 * ignores taps.
 */
@Composable
private fun RowScope.ExamNavBtn(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.weight(1f).height(44.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (enabled) Color.White else Color(0xFFF0F2EE))
            .border(1.dp, cardBorder, RoundedCornerShape(13.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 12.5.sp, color = if (enabled) textPrimary else textHint)
    }
}
