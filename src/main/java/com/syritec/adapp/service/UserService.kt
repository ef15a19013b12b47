/*
 * Handles SMS-code login, local registration, logout and login-state queries, keeping the session
 * in Prefs. sendSmsCode checks the phone and asks the backend for a code. loginBySms checks its
 * inputs, then doLogin posts the request, saves the token, fetches the profile and writes the
 * profile keys. logout clears those same keys, the practice-progress prefixes, the TopicForm
 * answer and collect columns, the users table and the in-memory question list. Sending, login and
 * registration report their outcome as a LoginResult with a user-facing message instead of
 * throwing.
 */
package com.syritec.adapp.service

import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.model.LoginRequest
import com.syritec.adapp.data.model.SendSmsRequest
import com.syritec.adapp.data.model.UserData
import com.syritec.adapp.data.model.UserInfoData
import com.syritec.adapp.data.network.RetrofitClient
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.SubjectViewModel

/**
 * 用户认证服务
 *
 * 与 Prefs 直接交互。
 */
object UserService {

    /**
     * Matches exactly 11 digits: a leading 1, then 3 to 9, then nine more digits. For example
     * 13812345678 passes, while 12812345678 or "+8613812345678" fails.
     */
    private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

    // ---- 登录流程 ----

    /** 发送登录短信验证码 */
    suspend fun sendSmsCode(phone: String): LoginResult {
        if (phone.isBlank()) {
            return LoginResult(false, "请输入手机号")
        }
        if (!PHONE_REGEX.matches(phone)) {
            return LoginResult(false, "请输入正确的手机号")
        }
        return try {
            val response = RetrofitClient.getApiService().sendSmsCode(
                SendSmsRequest(mobile = phone, smsType = 1)
            )
            if (response.success) {
                LoginResult(true, "验证码已发送")
            } else {
                // Shows the backend message when it has text; a blank message falls back to the
                // default text.
                LoginResult(false, response.msg.ifBlank { "验证码发送失败" })
            }
        } catch (e: Exception) {
            LoginResult(false, "网络错误：${e.message ?: "请稍后重试"}")
        }
    }

    /**
     * 短信验证码登录
     *
     * [code] 作为短信验证码传给后端（validateType=1）。
     */
    suspend fun loginBySms(phone: String, code: String): LoginResult {
        if (phone.isBlank()) {
            return LoginResult(false, "请输入手机号")
        }
        // Only a minimum of 4 characters is enforced, so "123" is rejected. There is no upper
        // bound and no digit check.
        if (code.isBlank() || code.length < 4) {
            return LoginResult(false, "请输入正确的验证码")
        }
        return doLogin(
            LoginRequest(
                loginType = 2,
                userSourceType = 2,
                mobile = phone,
                validateType = 1,
                securityCode = code,
                deviceNo = RetrofitClient.getDeviceId()
            )
        )
    }

    /** 统一登录入口 */
    private suspend fun doLogin(request: LoginRequest): LoginResult {
        return try {
            val response = RetrofitClient.getApiService().login(request)
            val loginData = response.data
            if (!response.success || loginData == null) {
                return LoginResult(false, response.msg.ifBlank { "登录失败" })
            }
            // Prefers accessToken and uses token only when accessToken is blank.
            val token = loginData.accessToken.ifBlank { loginData.token }
            if (token.isBlank()) {
                return LoginResult(false, "登录失败：未获取到 token")
            }
            // The token is stored before the profile fetch, so login still succeeds with it even
            // when the fetch returns null.
            Prefs.putString("user_token", token)
            val userInfo = fetchUserInfo()
            if (userInfo != null) {
                saveUserInfo(userInfo, fallbackPhone = request.mobile)
            } else {
                Prefs.putBoolean("login_status", true)
                Prefs.putString("user_phone", request.mobile)
                Prefs.putString("user_name", request.mobile)
            }
            LoginResult(true, "登录成功")
        } catch (e: Exception) {
            LoginResult(false, "网络错误：${e.message ?: "请稍后重试"}")
        }
    }

    private suspend fun fetchUserInfo(): UserInfoData? {
        return try {
            val response = RetrofitClient.getApiService().getUserInfo()
            // A failed response or any exception becomes null, so a profile error never turns a
            // successful login into a failure.
            if (response.success) response.data else null
        } catch (e: Exception) {
            null
        }
    }

    private fun saveUserInfo(info: UserInfoData, fallbackPhone: String) {
        // userId is used only when it is positive. A null or 0 userId falls back to id, and if
        // both are null, 0 is stored on the next line.
        val userId = info.userId?.takeIf { it > 0 } ?: info.id
        Prefs.putBoolean("login_status", true)
        Prefs.putLong("user_id", userId ?: 0L)
        // Takes mobile, then phone, then the phone used to log in. Null and blank values are both
        // skipped.
        Prefs.putString(
            "user_phone",
            info.mobile.orEmpty().ifBlank { info.phone.orEmpty().ifBlank { fallbackPhone } }
        )
        Prefs.putString(
            "user_name",
            info.nickname.orEmpty().ifBlank { info.userName.orEmpty().ifBlank { fallbackPhone } }
        )
        Prefs.putString("user_avatar", info.avatar ?: "")
    }

    // ---- 注册流程 ----

    /**
     * 用户注册
     */
    fun register(
        phone: String,
        password: String,
        confirmPassword: String,
        nickname: String = ""
    ): LoginResult {
        // Only a non-blank phone and a password of at least 6 characters are checked, without the
        // phone regex. A short password gets this generic message even if the confirmation
        // differs.
        return if (phone.isNotBlank() && password.length >= 6) {
            if (password != confirmPassword) {
                LoginResult(false, "两次输入的密码不一致")
            } else {
                Prefs.putBoolean("login_status", true)
                Prefs.putString("user_token", "test_token_123456")
                Prefs.putLong("user_id", 1L)
                Prefs.putString("user_name", nickname.ifBlank { "新用户" })
                Prefs.putString("user_phone", phone)
                LoginResult(true, "注册成功")
            }
        } else {
            LoginResult(false, "请输入正确的手机号和密码")
        }
    }

    // ---- 注销流程 ----

    /**
     * 退出登录
     *
     * 清除该学员的 Prefs 复习进度与统计、重置题目的做题/收藏状态、抹掉本地登录痕迹。
     */
    fun logout() {
        // 1. 登录认证信息
        Prefs.putBoolean("login_status", false)
        Prefs.putString("user_token", "")
        Prefs.remove("user_id")
        Prefs.remove("user_phone")
        Prefs.remove("user_name")
        Prefs.remove("user_avatar")

        // 2. 该学员的复习进度 + 专项统计（按 key 前缀批量清理）
        Prefs.removeByPrefix(
            listOf(
                "practice_state_",
                "practice_progress_",
                "secrecy_stats_"
            )
        )

        // 3. 题库：重置题目的做题/收藏状态，并清空本地 users 表
        try {
            // Any database error is swallowed so the in-memory cache is still cleared. The Prefs
            // keys above have already been removed by then.
            val db = DatabaseManager.getWritableDb()
            db.execSQL(
                "UPDATE TopicForm SET isCollect = 0, " +
                "orderAnswer = '', highAnswer = '', fallibilityAnswer = '', " +
                "sprintAnswer = '', secrecyAnswer = '', categoryAnswer = ''"
            )
            db.execSQL("DELETE FROM users")
        } catch (e: Exception) {
            // 数据库清理失败时忽略，继续退出流程
        }

        // 4. 本次运行期内的题库缓存
        SubjectViewModel.currentPracticeQuestions = emptyList()
    }

    /**
     * 账号注销
     */
    fun deactivateAccount() {
        // Performs the same local cleanup as logout and nothing more.
        logout()
    }

    // ---- 状态查询 ----

    fun isLoggedIn(): Boolean = UserData.isLoggedIn()

    /**
     * Builds the user from whatever Prefs holds at call time.
     */
    fun currentUser(): UserData = UserData.fromPrefs()
}
