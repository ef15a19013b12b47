/*
 * Builds a phone-number login screen with SMS verification in Jetpack Compose, keeping the form
 * fields, a resend countdown and a dropdown of previously used numbers in composition state. The
 * private helpers below the composable carry out the actions; clicks pass them the current field
 * values plus setter lambdas, because top-level functions cannot write the delegated state
 * directly. Sending a code checks the number, calls UserService.sendSmsCode and starts a 60-second
 * countdown that a LaunchedEffect ticks down. Logging in checks the agreement box, the number and
 * the code, calls UserService.loginBySms, and on success records the number and replaces this
 * screen with home. The history is stored in Prefs under "login_history" as one comma-joined
 * string, and each change to it rewrites both the state and that preference.
 */
package com.syritec.adapp.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.service.UserService
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import com.syritec.adapp.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(navController: NavController) {
    // The form inputs and the agreement tick use rememberSaveable, so they survive configuration
    // changes such as rotation. The loading flag, countdown, dropdown and focus flags below use
    // plain remember and start over when the screen is recreated.
    var phone by rememberSaveable { mutableStateOf("") }
    var smsCode by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // Seconds left before another code may be requested, where 0 means sending is allowed.
    // handleSendSms sets it to 60 and the LaunchedEffect below counts it down.
    var countdown by remember { mutableStateOf(0) }
    // Splitting the stored string and dropping blank parts turns an empty preference into an empty
    // list rather than [""], so the dropdown arrow stays hidden when nothing is saved. The state
    // object itself is kept so that handleLogin can hand it to saveLoginHistory.
    val historyPhonesState = remember { mutableStateOf(Prefs.getString("login_history", "").split(",").filter { it.isNotBlank() }) }
    var historyPhones by historyPhonesState
    var historyExpanded by remember { mutableStateOf(false) }
    // Holds the number awaiting deletion from history. A non-null value shows the confirm dialog
    // at the bottom of the Box, and either of its buttons or a dismissal resets it to null.
    var confirmDeletePhone by remember { mutableStateOf<String?>(null) }
    var phoneFocused by remember { mutableStateOf(false) }
    var smsFocused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // ======================== 发送验证码倒计时 ========================
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it. For example, 60 becomes
        // 59 after one second, the effect relaunches, and this repeats until the value reaches 0,
        // where the check ends the chain. Leaving composition cancels the pending delay.
        if (countdown > 0) { delay(1000); countdown-- }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            // ======================== 导航栏（返回按钮） ========================
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A plain text arrow serves as the back button; popping the back stack returns to
                // whichever screen opened login.
                Text(
                    text = "‹", fontSize = 32.sp, color = textPrimary,
                    modifier = Modifier.size(40.dp).clickable { navController.popBackStack() },
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            // ======================== 欢迎语（登录/注册 + 提示） ========================
            Text("登录/注册", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(modifier = Modifier.height(8.dp))
            Text("未注册手机号验证后即可完成登录", fontSize = 14.sp, color = textSecondary)

            Spacer(modifier = Modifier.height(40.dp))

            // ======================== 手机号输入框（带历史记录） ========================
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_login_phone),
                        contentDescription = null, modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    TextField(
                        value = phone,
                        onValueChange = { phone = it; if (historyExpanded) historyExpanded = false },
                        placeholder = { Text("请输入手机号", color = textHint, fontSize = 16.sp) },
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .onFocusChanged { phoneFocused = it.isFocused },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            cursorColor = primary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    // The toggle arrow appears only when at least one saved number exists, which
                    // matches the condition on the dropdown below.
                    if (historyPhones.isNotEmpty()) {
                        Text(
                            text = if (historyExpanded) "▲" else "▼",
                            fontSize = 12.sp, color = textHint,
                            modifier = Modifier.size(40.dp)
                                .clickable { historyExpanded = !historyExpanded }
                                .wrapContentSize(Alignment.Center)
                        )
                    }
                }
                // The underline takes the primary colour only while the phone field has focus.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(if (phoneFocused) primary else Color(0xFFDDDDDD)))
            }
            // 历史手机号下拉列表
            if (historyExpanded && historyPhones.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(6.dp))
                        .padding(vertical = 2.dp)
                ) {
                    // Tapping a row copies that number into the phone field and collapses the
                    // list. The ✕ is its own inner clickable, so tapping it asks for deletion
                    // without also selecting the number.
                    historyPhones.forEach { historyPhone ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { phone = historyPhone; historyExpanded = false }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(historyPhone, fontSize = 15.sp, color = textPrimary, modifier = Modifier.weight(1f))
                            // Deletion is not immediate: this only records the number. The
                            // dialog's confirm button then filters it out of the list and rewrites
                            // the preference; for example, removing B from [A, B, C] stores "A,C".
                            Text(
                                text = "✕", fontSize = 13.sp, color = textHint,
                                modifier = Modifier.size(30.dp)
                                    .clickable { confirmDeletePhone = historyPhone }
                                    .wrapContentSize(Alignment.Center)
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ======================== 验证码输入框 ========================
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_login_code),
                        contentDescription = null, modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    TextField(
                        value = smsCode,
                        onValueChange = { smsCode = it },
                        placeholder = { Text("请输入验证码", color = textHint, fontSize = 16.sp) },
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .onFocusChanged { smsFocused = it.isFocused },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            cursorColor = primary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    // The resend link is disabled while the countdown runs and then reads, for
                    // example, "42s后重发" in the hint colour. The handler gets a snapshot of phone
                    // and countdown plus setters, because it is a top-level function without
                    // access to this state.
                    Text(
                        text = if (countdown > 0) "${countdown}s后重发" else "发送验证码",
                        fontSize = 14.sp,
                        color = if (countdown > 0) textHint else primary,
                        modifier = Modifier
                            .clickable(enabled = countdown == 0) { handleSendSms(scope, phone, context, countdown, { countdown = it }, { isLoading = it }) }
                            .padding(start = 8.dp)
                    )
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(if (smsFocused) primary else Color(0xFFDDDDDD)))
            }

            Spacer(modifier = Modifier.height(32.dp))

            // ======================== 登录按钮（主色圆角） ========================
            Button(
                onClick = { handleLogin(scope, agreed, context, phone, smsCode, { isLoading = it }, navController, historyPhonesState) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isLoading, shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                // While a request runs, the button is disabled and shows a spinner in place of its
                // label. handleSendSms sets the same flag, so sending a code also locks the login
                // button until that reply arrives.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("登录", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            // Opens the registration route; nothing typed on this screen is passed along.
            Text("注册账号", fontSize = 14.sp, color = primary, modifier = Modifier.align(Alignment.End).padding(top = 12.dp).clickable { navController.navigate("register") })

            Spacer(modifier = Modifier.height(20.dp))

            // ======================== 用户协议确认行 ========================
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = agreed, onCheckedChange = { agreed = it },
                    colors = CheckboxDefaults.colors(checkedColor = primary)
                )
                Text("阅读并同意", fontSize = 13.sp, color = textSecondary)
                // The document URL travels as a query argument of the agreement route. Uri.encode
                // escapes the URL's own ?, # and = characters, which would otherwise be read as
                // part of this route; the title is a second argument.
                Text("《用户协议》", fontSize = 13.sp, color = primary,
                    modifier = Modifier.clickable { navController.navigate("agreement?url=${Uri.encode("https://agreement.example/#/userAgreement?productId=YOUR_PRODUCT_ID")}&title=用户协议") })
                Text("、", fontSize = 13.sp, color = textSecondary)
                Text("《隐私政策》", fontSize = 13.sp, color = primary,
                    modifier = Modifier.clickable { navController.navigate("agreement?url=${Uri.encode("https://agreement.example/#/userPrivacy?productId=YOUR_PRODUCT_ID")}&title=隐私政策") })
                Text("。", fontSize = 13.sp, color = textSecondary)
            }

            Spacer(modifier = Modifier.height(30.dp))
        }

        // ======================== 删除手机号确认弹窗 ========================
        confirmDeletePhone?.let { deletePhone ->
            AlertDialog(
                onDismissRequest = { confirmDeletePhone = null },
                confirmButton = {
                    TextButton(onClick = {
                        historyPhones = historyPhones.filter { it != deletePhone }
                        Prefs.putString("login_history", historyPhones.joinToString(","))
                        confirmDeletePhone = null
                    }) { Text("确定", color = primary) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDeletePhone = null }) { Text("取消", color = textSecondary) }
                },
                title = { Text("提示") },
                text = { Text("确定删除该手机号记录吗？") }
            )
        }
    }
}

// ======================== 内部逻辑 ========================

/**
 * 显示 Toast 提示（私有辅助函数）
 */
private fun showError(context: Context, message: String) {
    // Short toast used for every validation message and request-failure message in this file.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * 校验手机号格式（11 位，13-19 开头）
 */
private fun validatePhone(phone: String, context: Context): Boolean {
    // A blank input gets its own message before the format check, so an empty field is not
    // reported as a wrong format.
    if (phone.isBlank()) { showError(context, "请输入手机号"); return false }
    // The pattern requires exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine
    // more. For example, 13912345678 passes, 12912345678 fails on the second digit, and a 10-digit
    // number fails on length. Spaces or a country prefix are not stripped, so those inputs fail as
    // well.
    if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) { showError(context, "请输入正确的手机号"); return false }
    return true
}

/**
 * 保存登录历史记录（去重、拼接为逗号分隔字符串）
 */
private fun saveLoginHistory(phone: String, historyPhones: MutableState<List<String>>) {
    // Moves the number just used to the front and drops any older copy. For example, history [A,
    // B, C] becomes [B, A, C] after logging in with B, and a new number D gives [D, A, B, C].
    val updated = (listOf(phone) + historyPhones.value.filter { it != phone }).distinct()
    // Updating the state first makes the dropdown show the new order at once, and the preference
    // write keeps it across launches.
    historyPhones.value = updated
    Prefs.putString("login_history", updated.joinToString(","))
}

/**
 * 执行登录请求（校验协议 -> 校验手机号 -> 校验验证码 -> 调用登录接口）
 */
private fun handleLogin(
    scope: CoroutineScope, agreed: Boolean, context: Context, phone: String, smsCode: String,
    setLoading: (Boolean) -> Unit, navController: NavController, historyPhones: MutableState<List<String>>
) {
    // The checks run in a fixed order and stop at the first failure, so only one toast appears.
    // The agreement comes first, then the phone number (validatePhone shows its own toast), then a
    // non-blank code. The code's length and content are not checked here.
    if (!agreed) { showError(context, "请同意用户协议和隐私政策"); return }
    if (!validatePhone(phone, context)) return
    if (smsCode.isBlank()) { showError(context, "请输入验证码"); return }

    // The loading flag is raised before launching, so the button stays disabled while the request
    // runs.
    setLoading(true)
    scope.launch {
        val result = UserService.loginBySms(phone, smsCode)
        // Cleared before branching, so the button is re-enabled whether the call succeeded or
        // failed.
        setLoading(false)
        if (result.success) {
            // History is updated only after a successful login, so a number that never logged in
            // is not stored by this path.
            saveLoginHistory(phone, historyPhones)
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // popUpTo the login entry with inclusive removes this screen from the back stack, so
            // pressing back on home does not return to login.
            navController.navigate("home") { popUpTo("login") { inclusive = true } }
        } else {
            showError(context, result.message)
        }
    }
}

/**
 * 发送验证码（校验手机号 -> 调用发送接口 -> 启动 60s 倒计时）
 */
private fun handleSendSms(
    scope: CoroutineScope, phone: String, context: Context, countdown: Int,
    setCountdown: (Int) -> Unit, setLoading: (Boolean) -> Unit
) {
    // Returns early on an invalid number (validatePhone has already shown its toast) or while a
    // countdown is still running; in either case no request starts.
    if (!validatePhone(phone, context) || countdown > 0) return
    setLoading(true)
    scope.launch {
        val result = UserService.sendSmsCode(phone)
        setLoading(false)
        if (result.success) {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            // Setting 60 changes the LaunchedEffect key in LoginScreen, which starts the
            // one-second ticks. A failed send leaves the countdown at 0, so the user can retry at
            // once.
            setCountdown(60)
        } else {
            showError(context, result.message)
        }
    }
}
