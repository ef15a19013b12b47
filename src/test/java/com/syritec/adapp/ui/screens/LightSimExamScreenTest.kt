/*
 * Runs the light-operation simulated exam screen in a one-route NavHost. It checks that each pick
 * is marked right or wrong with the correct operation named, that the running tally updates, and
 * that the result page totals match what was marked. The loop answers every remaining question the
 * same way and counts the verdicts itself. The test therefore does not depend on how many
 * questions follow or which of them 近光灯 answers correctly.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LightSimExamScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun marksARightAndAWrongPickAndTalliesThem() {
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "light_sim") { composable("light_sim") { LightSimExamScreen(nav) } }
        }
        // 开启前照灯 → 近光灯 (right), then 没有路灯 → 远光灯, answered 近光灯 (wrong)
        rule.onNodeWithText("请开启前照灯", substring = true).assertExists()
        rule.onNodeWithText("近光灯").performClick()
        rule.onNodeWithText("回答正确").assertExists()
        rule.onNodeWithText("下一题").performClick()
        rule.onNodeWithText("没有路灯", substring = true).assertExists()
        rule.onNodeWithText("近光灯").performClick()
        rule.onNodeWithText("回答错误，正确操作：远光灯").assertExists()
        rule.onNodeWithText("答对 1 · 答错 1").assertExists()

        // The rest answered 近光灯 each, counting what the screen marks
        var right = 1
        var wrong = 1
        // The loop ends once the 下一题 button is gone, which the test takes to mean the last
        // question has been answered.
        while (rule.onAllNodesWithText("下一题").fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("下一题").performClick()
            rule.onNodeWithText("近光灯").performClick()
            if (rule.onAllNodesWithText("回答正确").fetchSemanticsNodes().isNotEmpty()) right++ else wrong++
        }
        // The result page must show the same counts the loop gathered, including the first two
        // answers.
        rule.onNodeWithText("查看结果").performClick()
        rule.onNodeWithText("答对 $right 题").assertExists()
        rule.onNodeWithText("答错 $wrong 题").assertExists()
    }
}
