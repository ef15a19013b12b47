/*
 * Tests the simulated exam screen inside a small navigation graph under Robolectric, then checks
 * the result page it hands off to. Each test calls open() first. The tests find questions by
 * matching on-screen text against SubjectViewModel's topic bank, and read the results through
 * cell().
 */
package com.syritec.adapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syritec.adapp.viewmodel.SubjectViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulationExamScreenTest {
    @get:Rule val rule = createComposeRule()

    // A start page, the exam and the result page, with AppNav's routes and arguments
    private fun open(subjectType: Int) {
        // The LaunchedEffect below navigates once after the first composition, so the start page
        // stays under the exam; waitForIdle lets that settle before any check.
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "start") {
                composable("start") { Text("开始页") }
                composable("simulation_exam?subjectType={subjectType}",
                    arguments = listOf(navArgument("subjectType") { type = NavType.IntType; defaultValue = 1 })) {
                    SimulationExamScreen(nav, it.arguments?.getInt("subjectType") ?: 1)
                }
                composable("exam_result/{subjectType}/{score}/{total}/{correct}/{wrong}/{minutes}",
                    arguments = listOf("subjectType", "score", "total", "correct", "wrong", "minutes").map { n -> navArgument(n) { type = NavType.IntType } }) {
                    val a = it.arguments!!
                    ExamResultScreen(nav, a.getInt("subjectType"), a.getInt("score"), a.getInt("total"), a.getInt("correct"), a.getInt("wrong"), a.getInt("minutes"))
                }
            }
            LaunchedEffect(Unit) { nav.navigate("simulation_exam?subjectType=$subjectType") }
        }
        rule.waitForIdle()
    }

    /**
     * Passes only if one node carries both texts, such as "答对" with "1 题", so each count is tied
     * to its own row.
     */
    private fun cell(label: String, value: String) = rule.onNode(hasText(label) and hasText(value)).assertExists()

    @Test
    fun partlyRightPaperShowsItsScoreAndCounts() {
        open(1)
        val bank = SubjectViewModel.getOrderPracticeTopics(1)
        val total = SubjectViewModel.getExamTopics(1).size
        // Answer the shown question right, the next one wrong, then hand in
        for (right in listOf(true, false)) {
            // Finds whichever bank topic is on screen now; first throws if none matches.
            val t = bank.first { rule.onAllNodesWithText(it.topic).fetchSemanticsNodes().isNotEmpty() }
            // Topic type 1 offers only the keys A and B; other types use the first element of each
            // decoded option pair.
            val keys = if (t.topicType == 1) listOf("A", "B") else t.decodedOptions().map { it.first }
            rule.onNodeWithText(keys.first { t.isCorrectAnswer(it) == right }).performClick()
            // Only the right answer is followed by "下一题", so the wrong pick is the last input
            // before hand-in.
            if (right) rule.onNodeWithText("下一题").performClick()
        }
        rule.onNodeWithText("交卷").performClick()

        // One right answer is worth 100 / total in integer division; with 50 questions the page
        // should show 2.
        rule.onNodeWithText("${100 / total}").assertExists()
        rule.onNodeWithText("不合格").assertExists()
        cell("共", "$total 题"); cell("答对", "1 题"); cell("答错", "1 题"); cell("未答", "${total - 2} 题")
        // Back skips the handed-in exam
        rule.onNodeWithContentDescription("返回").performClick()
        // Back from the result lands on the start page, so the exam route must not remain beneath
        // it.
        rule.onNodeWithText("开始页").assertExists()
    }

    @Test
    fun runningOutOfTimeHandsIn() {
        open(4)
        rule.onNodeWithText("30:00").assertExists()
        // Moves the test clock one second past the 30-minute limit shown as 30:00, so time runs
        // out with nothing answered.
        rule.mainClock.advanceTimeBy(30 * 60 * 1000L + 1000)
        rule.waitForIdle()
        rule.onNodeWithText("考试成绩").assertExists()
        cell("用时", "30 分钟")
        cell("答对", "0 题")
    }
}
