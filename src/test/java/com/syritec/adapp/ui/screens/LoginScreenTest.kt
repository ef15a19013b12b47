/*
 * Drives LoginScreen in a NavHost whose home route shows MineScreen. It checks the toast for each
 * rejected or failed login, and that a successful SMS login shows the phone on the Mine screen and
 * saves it as login history. Replies come from a MockWebServer set up as in the service tests.
 * toastAfter clears the shadow toast record, performs the click and waits up to five seconds for a
 * new toast, because a click that waits on the network shows its toast only after the reply.
 */
package com.syritec.adapp.ui.screens

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.syritec.adapp.data.network.RetrofitClient
import com.syritec.adapp.util.Prefs
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    // A standard test dispatcher: a network reply then resumes the screen's coroutine on the test
    // thread, as the main dispatcher does in the app (the default unconfined one resumes it on
    // OkHttp's thread, where a Toast cannot be shown).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val composeRule = createComposeRule(effectContext = StandardTestDispatcher())
    private val server = MockWebServer()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(context)
        RetrofitClient.init(context)
        server.start()
        RetrofitClient.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun toastAfter(click: () -> Unit): String {
        ShadowToast.reset()
        click()
        composeRule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun newUserLogsInBySmsAndMineShowsThePhone() {
        composeRule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "login") {
                composable("login") { LoginScreen(nav) }
                composable("home") { MineScreen(nav, showBack = false) }
            }
        }
        // The phone field is the first text-input node and the code field is the second, by their
        // order in the tree.
        val phone = composeRule.onAllNodes(hasSetTextAction())[0]
        val code = composeRule.onAllNodes(hasSetTextAction())[1]
        val login = composeRule.onNodeWithText("登录")

        // The agreement is checked before the phone, so with everything empty the first toast asks
        // for the agreement.
        assertEquals("请同意用户协议和隐私政策", toastAfter { login.performClick() })
        // The agreement checkbox is the only toggleable node on the screen.
        composeRule.onNode(isToggleable()).performClick()
        // Ten digits, one short of a valid number.
        phone.performTextInput("1380013800")
        assertEquals("请输入正确的手机号", toastAfter { login.performClick() })
        phone.performTextReplacement("13800138000")
        // With a valid phone but no code, the login click asks for the code, and no reply is
        // queued for it.
        assertEquals("请输入验证码", toastAfter { login.performClick() })

        // This reply answers the send-code request, and the next one answers the failed login.
        server.enqueue(MockResponse().setBody("""{"success":true,"msg":"","data":null}"""))
        assertEquals("验证码已发送", toastAfter { composeRule.onNodeWithText("发送验证码").performClick() })
        server.enqueue(MockResponse().setBody("""{"success":false,"msg":"验证码错误","data":null}"""))
        code.performTextInput("111111")
        assertEquals("验证码错误", toastAfter { login.performClick() })

        // A successful login takes two replies: the token, then user info whose mobile becomes the
        // ID shown on the Mine screen.
        server.enqueue(MockResponse().setBody("""{"success":true,"msg":"","data":{"accessToken":"tok"}}"""))
        server.enqueue(MockResponse().setBody("""{"success":true,"msg":"","data":{"userId":1,"mobile":"13800138000"}}"""))
        code.performTextReplacement("246810")
        assertEquals("登录成功", toastAfter { login.performClick() })
        composeRule.onNodeWithText("驾考ID：13800138000").assertExists()
        // The logged-in number is saved as login history.
        assertEquals("13800138000", Prefs.getString("login_history"))
    }
}
