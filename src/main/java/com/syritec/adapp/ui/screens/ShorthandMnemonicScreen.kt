package com.syritec.adapp.ui.screens

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

/** 速记口诀 h5 页：与 WebViewScreen 相同的 WebView，地址取自 SubjectViewModelHolder。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ShorthandMnemonicScreen(navController: NavController) {
    val url = remember { SubjectViewModelHolder.shorthandUrl() }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // JavaScript interface calls arrive off the main thread, so navigation is posted here.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 返回键先回退网页历史，没有上一页时才关闭本页
    BackHandler(enabled = true) {
        if (webViewRef.value?.canGoBack() == true) {
            webViewRef.value?.goBack()
        } else {
            navController.popBackStack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "‹",
                modifier = Modifier.size(42.dp).clickable { navController.popBackStack() },
                color = Color(0xFF1A1A1A), fontSize = 32.sp, textAlign = TextAlign.Center
            )
            Text(
                text = "速记口诀", modifier = Modifier.weight(1f), color = Color(0xFF1A1A1A),
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.width(42.dp))
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    webViewClient = WebViewClient()
                    webChromeClient = WebChromeClient()
                    // JS 回调触发时在主线程关闭本页
                    addJavascriptInterface(MoorJsCallback { mainHandler.post { navController.popBackStack() } }, "moorJsCallBack")
                    webViewRef.value = this
                    loadUrl(url)
                }
            },
            update = { wv -> webViewRef.value = wv },
        )
    }
}
