/*
 * Shows an agreement page as plain scrollable text rather than live web content. A hidden WebView
 * loads the decoded URL, and once the page finishes it reads the body's innerText through
 * JavaScript, retrying on a delay. The result is written into two Compose states, pageText and
 * loading, which decide whether the content area shows the text, a spinner or a failure message.
 * The back arrow pops the navigation stack.
 */
package com.syritec.adapp.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import java.net.URLDecoder
import org.json.JSONTokener

/**
 * 协议页 — WebView 离屏加载真实页面 → JS注入提取纯文本 → Compose Text 渲染。
 */
@Composable
fun AgreementScreen(navController: NavController, encodedUrl: String?, title: String?) {
    // Decoded once per encodedUrl value; a null argument yields an empty string, which is still
    // passed to loadUrl.
    val url = remember(encodedUrl) { encodedUrl?.let { URLDecoder.decode(it, "UTF-8") } ?: "" }
    // Stays null until an extraction returns enough text; a non-null value takes priority over
    // every other content state.
    var pageText by remember { mutableStateOf<String?>(null) }
    // Cleared either on success or after the last retry fails, so the failure message only appears
    // once retries are used up.
    var loading by remember { mutableStateOf(true) }
    // Main-looper handler shared by every scheduled extraction, so the JavaScript calls and state
    // writes are posted to the UI thread.
    val mainHandler = remember { Handler(Looper.getMainLooper())
    }

    // Fills the screen with a white background and lays out the top bar above the content area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 42dp back button that pops the current destination off the navigation stack.
            Text(
                text = "‹",
                modifier = Modifier
                    .size(42.dp)
                    .clickable { navController.popBackStack() },
                color = textPrimary,
                fontSize = 32.sp,
                textAlign = TextAlign.Center
            )
            // Takes all remaining width with weight 1f, so the title is centred between the arrow
            // and the spacer.
            Text(
                text = title ?: "协议",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Matches the 42dp arrow width so the weighted title stays visually centred.
            Spacer(Modifier.width(42.dp))
        }

        // 内容区
        when {
            // Checked first, so text wins even while loading is still true.
            pageText != null -> {
                Text(
                    text = pageText ?: "",
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    lineHeight = 24.sp
                )
            }
            // Spinner shown while no text has arrived and extraction has not given up.
            loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = primary, strokeWidth = 3.dp)
                }
            }
            else -> {
                // Reached only when loading is false and pageText is still null, meaning every
                // attempt returned too little text.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("内容加载失败，请稍后重试", color = textHint, fontSize = 14.sp)
                }
            }
        }
    }

    // 离屏WebView：加载页面并提取innerText
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Required for evaluateJavascript to run the extraction script.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // 不显示WebView本身
                this.visibility = View.INVISIBLE

                // Extraction starts from page completion rather than from loadUrl, so the DOM
                // exists before it is read.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        Log.e("AgreementScreen", "pageFinished: $url")
                        // Local to each onPageFinished call, so every finished load starts its own
                        // chain with a fresh counter.
                        var retry = 0
                        // Each attempt waits 1500 ms before reading, which gives script-rendered
                        // content time to appear.
                        fun extract(handler: Handler, view: WebView) {
                            handler.postDelayed({
                                view.evaluateJavascript(
                                    "(function(){var b=document.body;if(!b)return '';return b.innerText;})()"
                                ) { value: String? ->
                                    // value 是JSON字符串，需要解析
                                    val plainText = try {
                                        // The callback receives a JSON-encoded string, so
                                        // nextValue unquotes it; a null value, a non-string result
                                        // or a parse error all become an empty string.
                                        val parsed = JSONTokener(value ?: "").nextValue()
                                        (parsed as? String) ?: ""
                                    } catch (_: Exception) { "" }

                                    Log.e("AgreementScreen", "extracted len=${plainText.length} retry=$retry")
                                    // Text must be non-blank and longer than 50 characters; a
                                    // 30-character placeholder, for example, would trigger a
                                    // retry.
                                    if (!plainText.isBlank() && plainText.length > 50) {
                                        pageText = plainText
                                        loading = false
                                    } else if (retry < 3) {
                                        // Retry values 0, 1 and 2 each schedule another attempt,
                                        // so there are at most four reads, roughly 6 seconds after
                                        // the page finishes.
                                        retry++
                                        extract(handler, view)
                                    } else {
                                        // 提取不到有效文本，显示加载失败
                                        loading = false
                                    }
                                }
                            }, 1500)
                        }
                        // Starts the first delayed attempt with the shared main handler.
                        extract(mainHandler, view)
                    }
                }

                // Begins loading as soon as the view is created, so extraction starts without any
                // user action.
                loadUrl(url)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .alpha(0f), // 完全透明离屏
        update = { }
    )
}
