/*
 * Drives MainActivity under Robolectric through Compose test actions on a virtual main clock. Each
 * test starts at the privacy notice, and most agree, wait out the splash, open pages by their
 * visible text and check a landmark text on each page. Page changes are waited out by advancing
 * the clock, back presses go through the activity's back dispatcher, and stored choices are
 * checked by reading Prefs directly.
 */
package com.syritec.adapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.syritec.adapp.ui.screens.MoorJsCallback
import com.syritec.adapp.ui.screens.ShorthandMnemonicPage
import com.syritec.adapp.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app from MainActivity: privacy notice, splash, the four home tabs and what they lead to. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    /**
     * Launches a new MainActivity for each test and gives access to both its Compose tree and the
     * activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Agrees to the notice and lets the 2 s splash and its fade pass. */
    private fun agreeAndPassSplash() {
        rule.onNodeWithText("同意").performClick()
        rule.mainClock.advanceTimeBy(3000)
        rule.onNodeWithText("首页").assertIsDisplayed()
    }

    /** Lets a 280 ms page slide finish. */
    private fun settle() = rule.mainClock.advanceTimeBy(600)

    /**
     * performScrollTo needs the node to sit inside a scrollable container, so callers pass scroll
     * = false for nodes that are not in one.
     */
    private fun open(text: String, scroll: Boolean = true) {
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        settle()
    }

    private fun back() {
        // The dispatcher is called on the UI thread, so this runs the same back handling as a
        // system back press.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    @Test
    fun agreeingLandsOnHomeAndEveryTabOpensAnEntry() {
        agreeAndPassSplash()
        open("学习计划 ›")
        rule.onNodeWithText("每天练一点，考场稳一点").assertIsDisplayed()
        back()
        open("题库", scroll = false)
        open("学习记录")
        rule.onNodeWithText("学习概览").assertIsDisplayed()
        back()
        open("训练", scroll = false)
        open("摩托车专区")
        rule.onNodeWithText("先确认要考哪一本").assertIsDisplayed()
        back()
        open("我的", scroll = false)
        open("用户协议", scroll = false)
        // assertDoesNotExist shows that the agreement page has taken the profile tab's place in
        // the composition.
        rule.onNodeWithText("我的资料").assertDoesNotExist()
        back()
        // Back returns to the tab that was left
        rule.onNodeWithText("我的资料").assertIsDisplayed()
    }

    @Test
    fun decliningClosesTheActivity() {
        val activity = rule.activity
        rule.onNodeWithText("暂不使用").performClick()
        // Declining finishes the activity without storing the agreement in Prefs.
        assertTrue(activity.isFinishing)
        assertFalse(Prefs.getBoolean("privacy_agreed", false))
    }

    @Test
    fun theAgreementHoldsOnTheNextStart() {
        agreeAndPassSplash()
        // Destroying the first activity and launching another shows that the agreement is read
        // back at start rather than held by the old instance.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.advanceTimeBy(3000)
            rule.onNodeWithText("温馨提示").assertDoesNotExist()
            rule.onNodeWithText("首页").assertIsDisplayed()
        }
    }

    @Test
    fun pickingACityStoresItShowsTheToastAndTheDashboardShowsIt() {
        agreeAndPassSplash()
        open("全国", scroll = false)
        // A second tap while the page is leaving is ignored: one city, one page back.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("北京").performClick()
        rule.onNodeWithText("上海").performClick()
        rule.mainClock.autoAdvance = true
        settle()
        // Only the first city is stored and announced, and the dashboard then shows it.
        assertEquals("北京", Prefs.getString("home_city"))
        assertEquals("已切换到'北京'的题库", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("首页").assertIsDisplayed()
        rule.onNodeWithText("北京").assertIsDisplayed()
    }

    @Test
    fun settingsChangesAreWhatTheQuestionScreenReads() {
        agreeAndPassSplash()
        open("设置", scroll = false)
        // onNode requires a single match, and the Prefs check below expects this toggle to be
        // setting_auto_next.
        rule.onNode(isToggleable()).performClick()
        // Sets the slider through its SetProgress semantic action with 80f, which is stored as the
        // Int 80.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        rule.onNodeWithText("夜间").performClick()
        // The keys and defaults the question screen reads when it opens
        assertTrue(Prefs.getBoolean("setting_auto_next", false))
        assertEquals(80, Prefs.getInt("setting_font_scale", 50))
        assertEquals("night", Prefs.getString("setting_theme", "standard"))
    }

    @Test
    fun theShorthandPageLoadsItsAddressAndItsPageCanCloseIt() {
        agreeAndPassSplash()
        open("训练", scroll = false)
        open("速记口诀")
        // The !! fails the test if the page holds no WebView.
        val webView = findWebView(rule.activity.window.decorView)!!
        assertEquals(ShorthandMnemonicPage.shorthandUrl(), shadowOf(webView).lastLoadedUrl)
        // The page's close call arrives off the main thread and is posted back to it
        (shadowOf(webView).getJavascriptInterface("moorJsCallBack") as MoorJsCallback).onCloseEvent()
        // Runs the task posted to the main looper, then lets the page slide finish.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        rule.onNodeWithText("专项训练").assertIsDisplayed()
    }

    /**
     * Searches the view tree depth-first and returns the first WebView, or null.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
