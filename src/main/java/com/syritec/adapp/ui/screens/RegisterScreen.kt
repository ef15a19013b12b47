/*
 * Shows the sign-up form and hands its four values to UserService.register when the button is
 * pressed. The fields write into saveable strings, so typed text survives configuration changes.
 * The screen itself checks nothing. register's result supplies the toast message in every case,
 * and only a successful result navigates home, removing the login screen and this one from the
 * back stack. RegisterField draws each input as a borderless text field over a 1dp grey line.
 */
package com.syritec.adapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.service.UserService
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary

/**
 * Each value is held in rememberSaveable, so it is restored after rotation. The button reads all
 * four as they are at the moment of the tap.
 */
@Composable
fun RegisterScreen(navController: NavController) {
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    // The context is read here, during composition, because LocalContext cannot be read inside the
    // onClick lambda, which is not composable.
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The horizontal padding is applied outside the scroll, and the scroll lets the whole form
        // move on screens too short to show it.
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
                // A 40dp text glyph serves as the back button and pops to whichever screen opened
                // this one.
                Text(
                    text = "‹", fontSize = 32.sp, color = textPrimary,
                    modifier = Modifier.size(40.dp).clickable { navController.popBackStack() },
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            Text("注册账号", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(modifier = Modifier.height(8.dp))
            // This line is only a hint; no length check is made on this screen.
            Text("密码至少 6 位", fontSize = 14.sp, color = textSecondary)

            Spacer(modifier = Modifier.height(28.dp))

            // ======================== 表单（手机号 / 密码 / 确认密码 / 昵称） ========================
            RegisterField(phone, { phone = it }, "请输入手机号", KeyboardType.Phone)
            // secret masks the typed text with PasswordVisualTransformation; KeyboardType.Password
            // only chooses the keyboard.
            RegisterField(password, { password = it }, "请输入密码", KeyboardType.Password, secret = true)
            RegisterField(confirmPassword, { confirmPassword = it }, "请再次输入密码", KeyboardType.Password, secret = true)
            // The nickname is passed to register as typed, even when left empty.
            RegisterField(nickname, { nickname = it }, "请输入昵称（选填）", KeyboardType.Text)

            Spacer(modifier = Modifier.height(32.dp))

            // ======================== 注册按钮 ========================
            Button(
                onClick = {
                    val result = UserService.register(phone, password, confirmPassword, nickname)
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                    // The login screen sits below this one; both leave the back stack, as after a login.
                    if (result.success) navController.navigate("home") { popUpTo("login") { inclusive = true } }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                // register runs synchronously in the click handler, so its result, the message and
                // any navigation all happen before the handler returns.
                Text("注册", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }

            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/** 输入框 + 底部分割线，样式同登录页 */
@Composable
private fun RegisterField(
    value: String, onValueChange: (String) -> Unit, hint: String,
    keyboardType: KeyboardType, secret: Boolean = false
) {
    // The 12dp top padding spaces consecutive fields; the column stacks each field over its
    // separator.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // Container and indicator colours are transparent, so the field draws no fill or underline
        // of its own, and the box below is its only line.
        TextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(hint, color = textHint, fontSize = 16.sp) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                cursorColor = primary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
            )
        )
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFDDDDDD)))
    }
}
