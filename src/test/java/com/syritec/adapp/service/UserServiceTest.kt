/*
 * Checks UserService's SMS login, registration and logout against a MockWebServer that serves
 * queued JSON replies. The test checks the messages the service returns, the paths and JSON bodies
 * it sends, and the Prefs keys it writes or clears. setUp initialises Prefs and RetrofitClient on
 * the Robolectric application context, then points RetrofitClient.baseUrl at the started server.
 * Replies are queued with answer before the call that uses them and are served in request order.
 * takeRequest then hands the requests back in the order they arrived.
 */
package com.syritec.adapp.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.data.network.RetrofitClient
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** UserService against a served mock of the sign-in service. */
@RunWith(RobolectricTestRunner::class)
class UserServiceTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, an empty
     * reply queue and a request count of zero.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(context)
        RetrofitClient.init(context)
        server.start()
        // The base URL is taken from the started server and ends in "/", so the service's paths
        // such as /api/login resolve against it.
        RetrofitClient.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the service's reply envelope from a success flag, a msg string and a raw JSON data
     * value that defaults to the literal null. msg is pasted in as it stands, so it must not
     * contain a quote.
     */
    private fun answer(success: Boolean, msg: String = "", data: String = "null") =
        server.enqueue(MockResponse().setBody("""{"success":$success,"msg":"$msg","data":$data}"""))

    @Test
    fun smsLoginSavesTokenAndUser() = runBlocking {
        // The reply's msg is empty, yet the expected message is 验证码已发送, so on success the message
        // comes from the service and not from the reply.
        answer(true)
        assertEquals(LoginResult(true, "验证码已发送"), UserService.sendSmsCode("13800138000"))
        val sms = server.takeRequest()
        assertEquals("/api/sms/send", sms.path)
        // The body is compared as an exact string, so field order and the fixed smsType of 1 are
        // part of what is checked.
        assertEquals("""{"mobile":"13800138000","smsType":1}""", sms.body.readUtf8())

        // A login uses two replies in order: the first carries the token, and the second answers
        // the user-info request made right after it.
        answer(true, data = """{"accessToken":"tok-1"}""")
        answer(true, data = """{"userId":7,"mobile":"13800138000","nickname":"小明","avatar":"a.png"}""")
        assertEquals(LoginResult(true, "登录成功"), UserService.loginBySms("13800138000", "123456"))
        val login = server.takeRequest()
        assertEquals("/api/login", login.path)
        // deviceNo is whatever RetrofitClient.getDeviceId returns in this run, so the expected
        // body is built from the same call.
        assertEquals(
            """{"loginType":2,"userSourceType":2,"mobile":"13800138000","validateType":1,""" +
                """"securityCode":"123456","deviceNo":"${RetrofitClient.getDeviceId()}"}""",
            login.body.readUtf8()
        )
        val info = server.takeRequest()
        assertEquals("/api/user/info", info.path)
        // The info request already carries the token just received, so the token has to be stored
        // before that request goes out.
        assertEquals("Bearer tok-1", info.getHeader("Authorization"))

        assertTrue(UserService.isLoggedIn())
        assertEquals("tok-1", Prefs.getString("user_token"))
        assertEquals(7L, Prefs.getLong("user_id"))
        assertEquals("小明", Prefs.getString("user_name"))
        assertEquals("a.png", Prefs.getString("user_avatar"))
        // currentUser's phone comes from the mobile field of the info reply.
        assertEquals("13800138000", UserService.currentUser().phone)
    }

    @Test
    fun sendSmsCodeMessages() = runBlocking {
        // A whitespace-only number counts as missing, and 12800138000 is refused as malformed;
        // neither sends a request.
        assertEquals("请输入手机号", UserService.sendSmsCode(" ").message)
        assertEquals("请输入正确的手机号", UserService.sendSmsCode("12800138000").message)
        // A failed reply's msg is passed through as it is, an empty msg is replaced by 验证码发送失败,
        // and an HTTP 500 gives a message starting with 网络错误：.
        answer(false, "发送太频繁")
        assertEquals(LoginResult(false, "发送太频繁"), UserService.sendSmsCode("13800138000"))
        answer(false)
        assertEquals("验证码发送失败", UserService.sendSmsCode("13800138000").message)
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(UserService.sendSmsCode("13800138000").message.startsWith("网络错误："))
        // The two local checks never reach the server.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun loginBySmsMessages() = runBlocking {
        // The local checks come first: an empty phone and a three-digit code each fail without a
        // request.
        assertEquals("请输入手机号", UserService.loginBySms("", "123456").message)
        assertEquals("请输入正确的验证码", UserService.loginBySms("13800138000", "123").message)
        answer(false, "验证码错误")
        assertEquals(LoginResult(false, "验证码错误"), UserService.loginBySms("13800138000", "000000"))
        answer(false)
        assertEquals("登录失败", UserService.loginBySms("13800138000", "000000").message)
        // success true with data null still fails with the plain 登录失败, because there is no token
        // to read.
        answer(true)
        assertEquals("登录失败", UserService.loginBySms("13800138000", "000000").message)
        // Both token fields present but empty give the separate no-token message.
        answer(true, data = """{"accessToken":"","token":""}""")
        assertEquals("登录失败：未获取到 token", UserService.loginBySms("13800138000", "000000").message)
        // A body that is not JSON lands in the same network-error branch as the HTTP 500 above.
        server.enqueue(MockResponse().setBody("not json"))
        assertTrue(UserService.loginBySms("13800138000", "000000").message.startsWith("网络错误："))
        // Five replies were queued and five requests made, so none of these failed logins went on
        // to the user-info call.
        assertEquals(5, server.requestCount)
        // No failed attempt leaves a token or a login behind.
        assertFalse(UserService.isLoggedIn())
        assertEquals("", Prefs.getString("user_token"))
    }

    @Test
    fun accessTokenWinsAndTokenIsTheFallback() = runBlocking {
        // The first login gets both fields and must use accessToken. The second gets only token
        // and must fall back to it.
        answer(true, data = """{"accessToken":"acc","token":"tok"}""")
        answer(true, data = "{}")
        UserService.loginBySms("13800138000", "123456")
        answer(true, data = """{"token":"tok"}""")
        answer(true, data = "{}")
        UserService.loginBySms("13800138000", "123456")
        // The requests come back as login, info, login, info, and only the info requests carry the
        // header.
        server.takeRequest()
        assertEquals("Bearer acc", server.takeRequest().getHeader("Authorization"))
        server.takeRequest()
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun userInfoFallbacks() = runBlocking {
        // userId 0 falls back to id; a blank mobile to phone; a blank nickname to userName.
        answer(true, data = """{"token":"t"}""")
        answer(true, data = """{"userId":0,"id":42,"mobile":"","phone":"13900139000","nickname":"","userName":"小王"}""")
        assertTrue(UserService.loginBySms("13800138000", "123456").success)
        assertEquals(42L, Prefs.getLong("user_id"))
        assertEquals("13900139000", Prefs.getString("user_phone"))
        assertEquals("小王", Prefs.getString("user_name"))

        // A missing mobile falls back to phone; a missing nickname and userName to the typed phone.
        answer(true, data = """{"token":"t1"}""")
        answer(true, data = """{"phone":"13900139000"}""")
        // The typed number differs from the served phone, which shows where each key comes from:
        // user_phone is 13900139000 and user_name is 13600136000.
        assertTrue(UserService.loginBySms("13600136000", "123456").success)
        assertEquals("13900139000", Prefs.getString("user_phone"))
        assertEquals("13600136000", Prefs.getString("user_name"))

        // A failed user-info call still logs in, with the typed phone as phone and name.
        answer(true, data = """{"token":"t2"}""")
        answer(false, "未登录或登录已过期")
        // Prefs carry over between the three logins in this test, so each check reads keys that
        // the latest login overwrote.
        assertTrue(UserService.loginBySms("13700137000", "123456").success)
        assertTrue(UserService.isLoggedIn())
        assertEquals("t2", Prefs.getString("user_token"))
        assertEquals("13700137000", Prefs.getString("user_phone"))
        assertEquals("13700137000", Prefs.getString("user_name"))
    }

    @Test
    fun registerMessages() {
        // register runs outside runBlocking and no reply is queued, so its results here come
        // without any server request.
        assertEquals("请输入正确的手机号和密码", UserService.register("", "123456", "123456").message)
        // Length is checked before the match.
        assertEquals("请输入正确的手机号和密码", UserService.register("13800138000", "123", "456").message)
        assertEquals("两次输入的密码不一致", UserService.register("13800138000", "123456", "654321").message)
        // A failed registration leaves the user logged out.
        assertFalse(UserService.isLoggedIn())
        // A successful registration logs in locally and stores 新用户 as the name when none is
        // passed.
        assertEquals(LoginResult(true, "注册成功"), UserService.register("13800138000", "123456", "123456"))
        assertTrue(UserService.isLoggedIn())
        assertEquals("新用户", Prefs.getString("user_name"))
        assertEquals("13800138000", UserService.currentUser().phone)
    }

    @Test
    fun logoutClearsLoginProgressAndAnswers() {
        // Loads the bundled question bank so there are topic rows to mark.
        DatabaseManager.initializeAndImport(ApplicationProvider.getApplicationContext())
        val db = DatabaseManager.getWritableDb()
        val topic = SubjectViewModel.getOrderPracticeTopics(1).first()
        // Submits one answer, A, in every practice mode, so each mode's answer column on this
        // topic becomes non-empty.
        PracticeMode.values().forEach { TopicService.submitAnswer(topic.id, it, "A") }
        SubjectViewModel.toggleCollectStatus(topic.id)
        // A users row is inserted straight into the table so the test can see logout empty it.
        db.execSQL("INSERT INTO users (phone, nickname) VALUES (?, ?)", arrayOf("13800138000", "小明"))
        // A non-empty in-memory question list, so the test can see logout clear it as well.
        SubjectViewModel.currentPracticeQuestions = listOf(topic)
        // Rows with a collect mark or any answer, and rows of users.
        val marked = {
            listOf("TopicForm WHERE isCollect <> 0 OR " + PracticeMode.values().joinToString(" OR ") { "${it.column} <> ''" }, "users")
                .map { t -> db.rawQuery("SELECT COUNT(*) FROM $t", null).use { it.moveToFirst(); it.getInt(0) } }
        }
        // Both counts start at 1: the single topic carries the collect mark and the answers, and
        // one user row exists.
        assertEquals(listOf(1, 1), marked())
        // Logs in with the name 小明, then sets avatar, practice state, progress, secrecy stats and
        // login history keys to see which ones logout removes.
        UserService.register("13800138000", "123456", "123456", "小明")
        Prefs.putString("user_avatar", "a.png")
        Prefs.putString("practice_state_order_1", "x")
        Prefs.putString("practice_progress_order_1", "x")
        Prefs.putString("secrecy_stats_1", "x")
        Prefs.putString("login_history", "13800138000")
        UserService.logout()
        assertFalse(UserService.isLoggedIn())
        assertEquals("", Prefs.getString("user_token"))
        // user_id is read with -1 as the default, so the check passes only if the key is removed,
        // not if it is set to 0.
        assertEquals(-1L, Prefs.getLong("user_id", -1L))
        // Each key is read with the default gone, which comes back only when the key no longer
        // exists.
        listOf("user_phone", "user_name", "user_avatar", "practice_state_order_1", "practice_progress_order_1", "secrecy_stats_1")
            .forEach { assertEquals(it, "gone", Prefs.getString(it, "gone")) }
        // The login history is kept for the next login.
        assertEquals("13800138000", Prefs.getString("login_history"))
        // The collect marks, the answers in every mode and the user rows are all reset to zero.
        assertEquals(listOf(0, 0), marked())
        assertTrue(SubjectViewModel.currentPracticeQuestions.isEmpty())
    }
}
