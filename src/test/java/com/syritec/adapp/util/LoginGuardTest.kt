/*
 * Checks that LoginGuard sends a logged-out user to the login route, and opens the requested route
 * instead once Prefs holds login_status true.
 */
package com.syritec.adapp.util

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginGuardTest {
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun opensTheRouteOnlyWhenLoggedIn() {
        Prefs.init(ApplicationProvider.getApplicationContext())
        // Assigned inside setContent; runOnIdle below waits until composition has set it and built
        // the graph.
        lateinit var nav: NavHostController
        composeRule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                composable("login") {}
                composable("question/{practiceType}/{subjectType}") {}
            }
        }
        composeRule.runOnIdle { LoginGuard.requireLoginAndNavigate(nav, "question/wrong/1") }
        // No login flag has been stored yet, so the guard should divert to login.
        assertEquals("login", nav.currentDestination?.route)

        Prefs.putBoolean("login_status", true)
        composeRule.runOnIdle { LoginGuard.requireLoginAndNavigate(nav, "question/wrong/1") }
        // The current destination reports the route pattern, not the filled-in path
        // question/wrong/1.
        assertEquals("question/{practiceType}/{subjectType}", nav.currentDestination?.route)
    }
}
