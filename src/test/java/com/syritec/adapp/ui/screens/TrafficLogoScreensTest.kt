/*
 * Checks the traffic-sign category, list and detail screens against the bundled traffic_signs.json
 * itself, so expected groups and signs come from the data the app ships. The file is parsed into a
 * map, start() composes the three routes, and each test then walks the screens by clicking names
 * and the back button.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.json.JSONArray
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrafficLogoScreensTest {
    @get:Rule val rule = createComposeRule()

    // The bundled file itself: group name -> signs (name, meaning)
    private val file = JSONArray(File("src/main/assets/traffic_signs.json").readText()).let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.associate { g ->
            val s = g.getJSONArray("signs")
            g.getString("group") to (0 until s.length()).map { s.getJSONObject(it).getString("name") to s.getJSONObject(it).getString("meaning") }
        }
    }

    @Before
    fun start() {
        // The three routes as AppNav declares them
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "traffic_logo_category") {
                composable("traffic_logo_category") { TrafficLogoCategoryScreen(nav) }
                composable("traffic_logo_list/{group}") { TrafficLogoListScreen(nav, it.arguments?.getString("group") ?: "") }
                composable("traffic_logo_detail/{group}/{name}") {
                    TrafficLogoDetailScreen(nav, it.arguments?.getString("group") ?: "", it.arguments?.getString("name") ?: "")
                }
            }
        }
        // Waits up to 5000 ms for the first group's name to show; otherwise waitUntil throws
        // before any test check runs.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(file.keys.first()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    @Test
    fun categoryListsTheGroupsOfTheFile() {
        file.keys.forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun aGroupListsItsSigns() {
        val (group, signs) = file.entries.last()
        rule.onNodeWithText(group).performClick()
        signs.forEach { (name, _) -> rule.onNodeWithText(name).assertExists() }
    }

    @Test
    fun signWithSlashAndSpacesShowsItsMeaningAndBackStepsOut() {
        // Takes the first "禁令标志" sign whose name holds both a slash and a space, since the name
        // travels as a path segment of the detail route. first throws if no such sign exists.
        val (name, meaning) = file.getValue("禁令标志").first { '/' in it.first && ' ' in it.first }
        rule.onNodeWithText("禁令标志").performClick()
        rule.onNodeWithText(name).performClick()
        rule.onNodeWithText(meaning).assertExists()
        back()
        rule.onNodeWithText(meaning).assertDoesNotExist()
        rule.onNodeWithText(name).assertExists()
        // The second back returns to the category screen, where "交通标志" shows and the sign name is
        // gone.
        back()
        rule.onNodeWithText("交通标志").assertExists()
        rule.onNodeWithText(name).assertDoesNotExist()
    }
}
