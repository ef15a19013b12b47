/*
 * Shows a decoded URL in one WebView embedded in Compose, and leaves the screen on a back press or
 * a page-script call. A shared reference to the view lets back presses walk the page history
 * first. The update step reloads only when the target differs from the current page.
 */
package com.syritec.adapp.ui.screens

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import java.net.URLDecoder

/** 原生 WebView 通用页：解码并加载传入的目标 URL。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(navController: NavController, encodedUrl: String?, title: String?) {
    // Recomputed only when encodedUrl changes; a null argument becomes an empty string, which
    // update treats as nothing to load.
    val url = remember(encodedUrl) { encodedUrl?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty() }

    // 必须在 BackHandler 之前持有 WebView 引用
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // JavaScript interface calls arrive off the main thread, so the navigation pop is posted
    // through this handler.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 拦截系统返回键，优先执行 WebView 的 goBack
    BackHandler(enabled = true) {
        // Example: after following one link, back returns to the first page; a second back press
        // pops this screen.
        if (webViewRef.value?.canGoBack() == true) {
            webViewRef.value?.goBack()
        } else {
            navController.popBackStack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // Page scripts need JavaScript and DOM storage, and the bridge below is
                    // reachable only while JavaScript is on.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // A plain WebViewClient keeps link clicks inside this view rather than opening
                    // an external browser.
                    webViewClient = WebViewClient()
                    webChromeClient = WebChromeClient()
                    // JS 回调触发时在主线程关闭本页
                    addJavascriptInterface(MoorJsCallback { mainHandler.post { navController.popBackStack() } }, "moorJsCallBack")
                    // Stored as soon as the view exists so back presses can reach it.
                    webViewRef.value = this
                }
            },
            update = { wv ->
                webViewRef.value = wv
                if (url.isNotEmpty() && wv.url != url) wv.loadUrl(url)
            },
            // Leaving the screen frees the WebView, its page and the bridge.
            onRelease = { it.destroy() },
        )
    }
}
