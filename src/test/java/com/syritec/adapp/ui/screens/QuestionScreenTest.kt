/*
 * Exercises QuestionScreen on the bundled question bank in a NavHost that also hosts the progress
 * and result pages, with a plain 首页 text as home. setUp builds the graph for each test, and open
 * navigates to order practice of subject 1. The helpers click by text, answer and confirm, press
 * system back, read the top bar's 答题进度 position and read the counts beside the sheet's badges.
 * Several tests check that answers, marks, settings, position and time survive leaving the route
 * and opening it again.
 */
package com.syritec.adapp.ui.screens

import android.app.Application
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.syritec.adapp.captureToImageRobolectric
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The real question screen on the bundled bank, hosted in a NavHost with AppNav's routes.
 * Order practice of subject 1: question 1 is 判断 (对), 2 is 单选 (B), 9 is 多选 (A,B,C), 20 is 多选 (A,B,C,D).
 */
@RunWith(RobolectricTestRunner::class)
class QuestionScreenTest {
    /**
     * The activity-backed rule provides the onBackPressedDispatcher that back() drives.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var nav: NavHostController

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(context)
        DatabaseManager.initializeAndImport(context)
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("首页") }
                composable(
                    "question/{practiceType}/{subjectType}?catType={catType}&catValue={catValue}&catTitle={catTitle}",
                    listOf(navArgument("subjectType") { type = NavType.IntType }) +
                        listOf("catType", "catValue", "catTitle").map { navArgument(it) { defaultValue = "" } }
                ) { e ->
                    val a = e.arguments!!
                    // The query arguments default to empty and practiceType is a path segment, so
                    // the four string reads are not null here.
                    QuestionScreen(nav, a.getString("practiceType")!!, a.getInt("subjectType"), a.getString("catType")!!,
                        a.getString("catValue")!!, catTitle = a.getString("catTitle")!!)
                }
                composable("question_progress/{practiceType}/{subjectType}/{currentIndex}",
                    listOf("subjectType", "currentIndex").map { navArgument(it) { type = NavType.IntType } }) { e ->
                    val a = e.arguments!!
                    QuestionProgressScreen(nav, a.getString("practiceType")!!, a.getInt("subjectType"), a.getInt("currentIndex"))
                }
                composable("practice_result/{practiceType}/{subjectType}/{total}/{correct}/{wrong}/{time}",
                    listOf("subjectType", "total", "correct", "wrong", "time").map { navArgument(it) { type = NavType.IntType } }) { e ->
                    val a = e.arguments!!
                    PracticeResultScreen(nav, a.getString("practiceType")!!, a.getInt("subjectType"), a.getInt("total"),
                        a.getInt("correct"), a.getInt("wrong"), a.getInt("time"))
                }
            }
        }
    }

    private fun open(route: String = "question/order/1") {
        rule.runOnIdle { nav.navigate(route) }
        rule.waitForIdle()
    }
    /**
     * A scroll is tried first and its failure ignored, for nodes outside a scrollable container,
     * and each click then waits for idle.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }
    /**
     * Keys are clicked in the order given, then 确认提交 confirms the answer.
     */
    private fun answer(vararg keys: String) { keys.forEach { click(it) }; click("确认提交") }
    private fun back() { rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun showsNot(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()
    /**
     * Reads the position text, such as 2/40, from the node described as 答题进度.
     */
    private fun position() = rule.onNodeWithContentDescription("答题进度").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    /** The text next to a node (offset 1 = after it), e.g. the count beside the sheet's 正确 / 错误 badge. */
    private fun beside(node: SemanticsNode, offset: Int = 1): String {
        // Finds the node among its parent's children and reads the sibling at the given offset. An
        // index off either end throws.
        val siblings = node.parent!!.children
        return siblings[siblings.indexOfFirst { it.id == node.id } + offset].config[SemanticsProperties.Text].joinToString()
    }
    private fun count(badge: String) = beside(rule.onNodeWithContentDescription(badge).fetchSemanticsNode())

    private fun openGrid() { rule.onNodeWithContentDescription("答题进度").performClick(); rule.waitForIdle() }
    private fun jump(cell: String) { // a grid cell, then the sheet is dragged back down
        openGrid(); click(cell)
        // Dragging the sheet down closes it, so the question is in front again for the clicks that
        // follow.
        rule.onNodeWithText("答题进度").performTouchInput { swipeDown() }; rule.waitForIdle()
    }

    @Test
    fun answerAndConfirmShowsTheVerdictAndTheExplanation() {
        open()
        // Neither the answer nor the explanation shows before an answer is confirmed.
        showsNot("正确答案：")
        answer("A")
        shows("✓ 回答正确"); shows("正确答案：对"); shows("解析：记分达到12分")
        click("下一题")
        answer("A")
        shows("✗ 回答错误"); shows("正确答案：B"); shows("解析：")
    }

    @Test
    fun theSheetCountsFollowTheAnswers() {
        open()
        // Both badges read 0 on a fresh practice.
        assertEquals("0" to "0", count("正确") to count("错误"))
        answer("A")
        click("下一题")
        // Question 2's key is B, so C is wrong and the badges end at one each.
        answer("C")
        assertEquals("1" to "1", count("正确") to count("错误"))
        // The screen stays on question 2 after an answer is confirmed.
        assertEquals("2/40", position())
    }

    @Test
    fun aMultipleChoiceNeedsEveryKey() {
        open()
        jump("9")
        // A and B out of A,B,C is marked wrong, so a partial pick is not accepted.
        answer("A", "B")
        shows("✗ 回答错误"); shows("正确答案：A,B,C")
        jump("20")
        // Keys clicked out of order still match A,B,C,D.
        answer("D", "B", "A", "C")
        shows("✓ 回答正确")
    }

    @Test
    fun nextPreviousAndAGridCellMoveToTheQuestionWithItsSavedAnswer() {
        open()
        answer("A")
        click("下一题")
        // Question 2 has no answer yet, so no verdict shows.
        assertEquals("2/40", position()); showsNot("回答正确")
        click("上一题")
        // Going back restores question 1's saved answer and its verdict.
        assertEquals("1/40", position()); shows("✓ 回答正确")
        click("下一题"); answer("A")
        openGrid()
        click("1")
        assertEquals("1/40", position()); shows("✓ 回答正确")
        openGrid()
        // The grid also restores question 2's wrong answer, A against the key B.
        click("2")
        assertEquals("2/40", position()); shows("✗ 回答错误")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFavouriteMarkSurvivesLeavingAndReEntering() {
        // Samples the star's centre pixel and counts red above 200 with blue below 100 as the set
        // colour. NATIVE graphics mode is what gives the capture real pixels.
        fun starIsSet() = rule.onNodeWithContentDescription("收藏", useUnmergedTree = true).captureToImageRobolectric()
            .let { val p = it.getPixel(it.width / 2, it.height / 2); Color.red(p) > 200 && Color.blue(p) < 100 }
        open()
        assertTrue(!starIsSet())
        click("收藏")
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast())
        // Leaving and opening the route again builds a new screen, so the mark must come back from
        // storage.
        back()
        shows("首页")
        open()
        assertTrue(starIsSet())
    }

    @Test
    fun settingsChangesSurviveReEntering() {
        open()
        click("设置")
        rule.onNode(isToggleable()).performClick()
        // The slider starts at 50 in the range 0 to 100 and is set to 80 through its semantics
        // action.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(50f, 0f..100f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        click("夜间")
        click("×")
        // After settings are closed with ×, the screen is left and opened again. The switch, the
        // slider value 80 and the 夜间 mark must all come back.
        back()
        open()
        click("设置")
        rule.onNode(isToggleable()).assertIsOn()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(80f, 0f..100f))).assertExists()
        rule.onNode(hasText("夜间") and hasText("✓")).assertExists()
    }

    @Test
    fun leavingWithAnswersOpensTheResultAndBackFromItLeavesThePractice() {
        open()
        answer("A")
        click("下一题")
        answer("A")
        // Back with answers given opens the result page instead of going home.
        back()
        shows("练习结果")
        // Each figure is the text just before its label: 40 questions, 2 answered, 1 right and 1
        // wrong, which gives 50%.
        assertEquals(listOf("40", "2", "1", "1"), listOf("题量", "已答", "答对", "答错").map {
            beside(rule.onNode(hasText(it)).fetchSemanticsNode(), -1)
        })
        shows("50%")
        // Back from the result page goes home, not back to the question.
        back()
        shows("首页")
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test
    fun reEnteringOffersToContinueAtTheSavedQuestion() {
        open()
        answer("A")
        click("下一题")
        // Two minutes pass on the compose clock before the screen is left.
        rule.mainClock.advanceTimeBy(120_000)
        // The first back opens the result page, and the second returns home.
        back()
        back()
        open()
        // The saved position is the second question, the one on screen when the practice was left.
        shows("检测到上次练习记录（第2题）")
        click("继续练习")
        assertEquals("2/40", position())
        // The earlier right answer comes back along with the position.
        assertEquals("1" to "0", count("正确") to count("错误"))
        rule.onNodeWithContentDescription("返回").performClick() // the time goes on from where it was
        rule.waitForIdle()
        // The result shows 用时 2分, so the restored time includes the two minutes spent before
        // leaving.
        shows("用时 2分")
    }

    // ---- the branches the jobs rest on ----

    @Test
    fun leavingWithoutAnswersSkipsTheResultPage() {
        open()
        // With no answers given, back goes straight home.
        back()
        shows("首页")
        open()
        rule.onNodeWithContentDescription("返回").performClick() // the top bar's back always reports
        shows("练习结果")
    }

    @Test
    fun answerModeAsksForAnAnswerBeforeNextAndReciteModeShowsTheAnswers() {
        open()
        click("下一题")
        // In answer mode the move to the next question is refused with a toast, and the position
        // stays 1/40.
        assertEquals("请先答题", ShadowToast.getTextOfLatestToast())
        assertEquals("1/40", position())
        // 背题 shows the answer at once and hides the confirm button.
        click("背题")
        shows("正确答案：对"); showsNot("确认提交")
        click("下一题")
        assertEquals("2/40", position()); shows("正确答案：B")
    }

    @Test
    fun autoNextMovesOnHalfASecondAfterARightAnswerOnly() {
        Prefs.putBoolean("setting_auto_next", true)
        open()
        // The clock is stepped by hand so the half-second pause can be passed over on purpose.
        rule.mainClock.autoAdvance = false
        answer("A")
        // 600 ms covers the pause after a right answer, so the screen moves to 2/40.
        rule.mainClock.advanceTimeBy(600)
        rule.waitForIdle()
        assertEquals("2/40", position())
        // A is wrong for question 2, so no move follows.
        answer("A")
        rule.mainClock.advanceTimeBy(600)
        assertEquals("2/40", position())
        click("清空做题记录")
        answer("A")
        click("下一题") // a move made during the pause wins over auto-next
        rule.mainClock.advanceTimeBy(600)
        // After clearing, a right answer on question 1 is followed at once by a manual 下一题. The
        // position then stays 2/40 and does not move on again.
        assertEquals("2/40", position())
    }

    @Test
    fun clearingTheRecordsResetsCountsAndAnswers() {
        open()
        answer("A")
        click("下一题")
        // Clearing from question 2 goes back to 1/40 and empties both badges and the saved answer.
        click("清空做题记录")
        assertEquals("0" to "0", count("正确") to count("错误"))
        assertEquals("1/40", position()); showsNot("回答正确")
    }

    @Test
    fun theProgressPageJumpsToACellAndRestartsThePractice() {
        open()
        answer("A")
        click("进度")
        // The progress page shows the current question and the total.
        shows("第1题 / 共40题")
        click("5")
        // The compose clock is advanced a second and the main looper drained, so the work left
        // from the cell click finishes before the position is read.
        rule.mainClock.advanceTimeBy(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5/40", position())
        click("进度")
        // 重新开始 returns to 1/40 with the counts and answers reset.
        click("重新开始")
        rule.waitForIdle()
        assertEquals("1/40", position())
        assertEquals("0" to "0", count("正确") to count("错误"))
        showsNot("回答正确")
    }
}
