/*
 * Hosts each practice menu screen in a NavHost next to a question route that only records the
 * arguments it receives. Each test clicks menu entries and checks which routes opened and what
 * figures the menus show. Prefs and the bundled question bank are set up before each test. Several
 * tests change answers or progress while the question route is on top, then pop back to see the
 * menu's figures refreshed.
 */
package com.syritec.adapp.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.PracticeProgressStats
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.util.EventBus
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.SubjectViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeMenusTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var nav: NavHostController
    // "practiceType/subjectType?catType|catValue|catTitle" of every question route opened
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(context)
        DatabaseManager.initializeAndImport(context)
    }

    // The menu under test, and AppNav's question route recording the arguments it receives
    private fun host(menu: @Composable (NavController) -> Unit) = rule.setContent {
        // The menu receives the same controller, so its navigate calls land on the recording route
        // below.
        nav = rememberNavController()
        NavHost(nav, "menu") {
            composable("menu") { menu(nav) }
            // catType, catValue and catTitle default to empty, so a route with no query string is
            // recorded with || after the question mark.
            composable(
                "question/{practiceType}/{subjectType}?catType={catType}&catValue={catValue}&catTitle={catTitle}",
                listOf(
                    navArgument("practiceType") { type = NavType.StringType },
                    navArgument("subjectType") { type = NavType.IntType },
                    navArgument("catType") { defaultValue = "" },
                    navArgument("catValue") { defaultValue = "" },
                    navArgument("catTitle") { defaultValue = "" }
                )
            ) { entry ->
                val a = entry.arguments!!
                // Keyed on the back-stack entry, so each navigation is recorded once even if the
                // route recomposes.
                LaunchedEffect(entry) {
                    opened += "${a.getString("practiceType")}/${a.getInt("subjectType")}?" +
                        "${a.getString("catType")}|${a.getString("catValue")}|${a.getString("catTitle")}"
                }
                Text("question")
            }
        }
    }

    private fun openAndBack(label: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
        // Pops back once composition has settled, so the next label is clicked on the menu again.
        rule.runOnIdle { nav.popBackStack() }
    }

    @Test
    fun practiceMenuOpensAModeAndItsFiguresFollowProgress() {
        host { PracticeScreen(it, 4) }
        openAndBack("随机练习")
        // Random practice of subject 4 opens with no category arguments.
        assertEquals(listOf("random/4?||"), opened)

        // Before any progress is saved, the order card reads 未开始.
        rule.onNode(hasText("顺序练习") and hasText("未开始")).assertExists()
        // What the question screen does after each answer
        rule.runOnIdle {
            // The card text 已答 3/43 · 正确率 66% below is built from these stats, where 43, 3 and 66
            // reappear.
            AnswerStateManager.savePracticeProgress(
                AnswerStateManager.generatePracticeProgressKey("order", 4),
                PracticeProgress(2, 1, stats = PracticeProgressStats(43, 3, 2, 1, 66))
            )
            // The event follows the save, so the menu's refresh reads the new stats.
            EventBus.emit("practice_progress_updated", mapOf("subjectType" to 4, "practiceType" to "order", "answeredCount" to 3))
        }
        rule.onNode(hasText("顺序练习") and hasText("已答 3/43 · 正确率 66%")).assertExists()
    }

    @Test
    fun choice500PaperCountsAnswersGivenInIt() {
        // The expected total is the size of the view model's fallibility list for subject 1.
        val total = SubjectViewModel.selectChoice500TopicLists(1, "fallibility").size
        host { Choice500Screen(it, 1) }
        // Matches the clickable card that holds the label, so the progress text is checked on that
        // card.
        val paper = hasClickAction() and hasText("易错练习")
        rule.onNode(paper and hasText("已完成 0/$total 题")).assertExists()

        rule.onNode(paper).performClick()
        rule.waitForIdle()
        assertEquals(listOf("fallibility/1?||"), opened)
        // Two answers are submitted in FALLIBILITY mode while the question route is on top, so the
        // menu must re-read its count on return: 0 becomes 2.
        SubjectViewModel.selectChoice500TopicLists(1, "fallibility").take(2)
            .forEach { TopicService.submitAnswer(it.id, PracticeMode.FALLIBILITY, "A") }
        rule.runOnIdle { nav.popBackStack() }

        rule.onNode(paper and hasText("已完成 2/$total 题")).assertExists()
    }

    @Test
    fun secrecyPaperOpensAndShowsItsStatistics() {
        // The paper is loaded first to know its size and to get ids for two of its questions.
        val paper = SubjectViewModel.selectSecrecyTopicLists(4)
        host { SecrecyScreen(it, 4) }
        rule.onNodeWithText("本卷共 ${paper.size} 题").assertExists()

        rule.onNodeWithText("开始答题").performClick()
        rule.waitForIdle()
        assertEquals(listOf("secrecy/4?||"), opened)
        // One right and one wrong answer, so the statistics show 2 answered, 1 of each and a rate
        // of 50%.
        SubjectViewModel.updateSecrecyStats(4, paper[0].id, "A", true)
        SubjectViewModel.updateSecrecyStats(4, paper[1].id, "B", false)
        rule.runOnIdle { nav.popBackStack() }

        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("50%").assertExists()
    }

    @Test
    fun hardQuestionsOpenTheHighAndFallibilityLists() {
        host { HardQuestionScreen(it, 1) }
        // The two entries open the high and fallibility lists, recorded in click order.
        openAndBack("高频易错")
        openAndBack("易错练习")
        assertEquals(listOf("high/1?||", "fallibility/1?||"), opened)
    }

    @Test
    fun categoryMenuOpensAChapterAndAQuestionType() {
        // The first chapter of subject 1 and its question count, which the menu shows as N题.
        val (chapter, count) = TopicService.getChaptersWithCount(1).first()
        host { CategoryPracticeScreen(it, 1) }
        rule.onNode(hasText(chapter) and hasText("${count}题")).assertExists()
        openAndBack(chapter)
        openAndBack("多选题")
        // catValue and catTitle arrive decoded, the chapter name intact
        assertEquals(listOf("category/1?chapter|$chapter|$chapter", "category/1?type|3|多选题"), opened)
    }

    @Test
    fun chapterListLoadsItsNextPageOnScrollingAndStopsAtTheEnd() {
        // A chapter of 11 to 19 questions needs two pages of 10, the second one partial.
        val (chapter, _) = TopicService.getChaptersWithCount(1).first { it.second in 11..19 }
        val rows = TopicService.getTopicsByChapter(1, chapter)
        // A short window, so the first page of 10 does not already reach the loading threshold
        host { Box(Modifier.height(320.dp)) { ChapterQuestionsScreen(it, 1, chapter, pageSize = 10) } }
        // The list is keyed by topic id. IndexForKey maps an id to its position in the list, or -1
        // when that row is not loaded.
        val indexForKey = { id: Int ->
            rule.onNode(hasScrollToKeyAction()).fetchSemanticsNode().config[SemanticsProperties.IndexForKey](id)
        }
        // After the first page, rows 0 to 9 are loaded and row 10 is not.
        assertEquals(9, indexForKey(rows[9].id))
        assertEquals(-1, indexForKey(rows[10].id))

        // Scrolling to the last loaded row loads the next page, after which the chapter's last row
        // sits at index rows.size - 1.
        rule.onNode(hasScrollToKeyAction()).performScrollToIndex(9)
        assertEquals(rows.size - 1, indexForKey(rows.last().id))
        // Index rows.size is one past the rows: the footer item that reads 没有更多了 once no page is
        // left.
        rule.onNode(hasScrollToKeyAction()).performScrollToIndex(rows.size)
        rule.onNodeWithText("没有更多了").assertExists()
        // The last row is shown with its decoded text.
        rule.onNodeWithText(rows.last().decodedTopic()).assertExists()
    }
}
