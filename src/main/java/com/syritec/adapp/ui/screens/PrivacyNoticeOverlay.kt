/*
 * Shows a modal consent dialog whose body text links to two agreement pages, and shows a
 * full-screen text view of a page when one of those links is tapped. PrivacyNoticeOverlay keeps
 * the URL of the open page in one state value; while that value is set, it composes
 * AgreementOverlay in place of the dialog, and going back clears it. AgreementOverlay loads the
 * page in a WebView that is never seen. After each page finish, it reads the page's innerText with
 * a delay, retries if the text is short, and shows the result as plain text. Pending reads are
 * cancelled and the WebView is destroyed when the overlay leaves composition.
 */
package com.syritec.adapp.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.ui.theme.textSecondary
import java.net.URLDecoder
import org.json.JSONTokener

/**
 * 隐私协议、用户协议页面 URL
 */
private const val AGREEMENT_URL = "https://agreement.example/#/userAgreement?productId=YOUR_PRODUCT_ID"
private const val PRIVACY_URL = "https://agreement.example/#/userPrivacy?productId=YOUR_PRODUCT_ID"

/**
 * 隐私协议弹窗
 *
 * - 点击「同意」→ 调用 onAgree
 * - 点击「暂不使用」或按返回键 → 调用 onExit
 * - 点击「用户协议」或「隐私政策」→ 内嵌页面展示
 */
@Composable
fun PrivacyNoticeOverlay(
    onAgree: () -> Unit,
    onExit: () -> Unit
) {
    // 当前内嵌展示的页面 URL，null 表示不显示内嵌页
    val agreementUrl = remember { mutableStateOf<String?>(null) }
    // Every state of the dialog goes through this one value: a link tap sets it, and
    // AgreementOverlay's back action resets it to null.
    if (agreementUrl.value != null) {
        // The fallback is not reached here, because the value was checked for null just above.
        val url = agreementUrl.value ?: ""
        // The title is chosen by substring: AGREEMENT_URL contains "userAgreement" and gets 用户协议,
        // while PRIVACY_URL has "userPrivacy" and falls through to 隐私政策.
        val title = if (url.contains("userAgreement")) "用户协议" else "隐私政策"
        AgreementOverlay(
            url = url,
            title = title,
            onBack = { agreementUrl.value = null }
        )
        // The early return keeps the dialog and its BackHandler out of composition, so only
        // AgreementOverlay's back handler is active while a page is open.
        return
    }

    // 返回键等同于点击「暂不使用」
    BackHandler(onBack = onExit)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000)),
        contentAlignment = Alignment.Center
    ) {
        // 弹窗卡片
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 36.dp, vertical = 0.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题
            Text(
                text = "温馨提示",
                modifier = Modifier.fillMaxWidth(),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(14.dp))

            // 正文内容
            val bodyText = buildAnnotatedString {
                // 第一段
                append("请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了更好地向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。你可阅读")
                // "《用户协议》"
                withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Medium)) {
                    // pushStringAnnotation and pop wrap only the label, so the "protocol"
                    // annotation covers exactly the characters of 《用户协议》 and carries the URL for
                    // the tap handler.
                    pushStringAnnotation(tag = "protocol", annotation = AGREEMENT_URL)
                    append("《用户协议》")
                    pop()
                }
                append("和")
                // "《隐私政策》"
                withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Medium)) {
                    // This works the same way as the first link, but its annotation range carries
                    // PRIVACY_URL.
                    pushStringAnnotation(tag = "protocol", annotation = PRIVACY_URL)
                    append("《隐私政策》")
                    pop()
                }
                append("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。")
            }

            val textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 14.sp,
                lineHeight = 22.sp
            )

            ClickableText(
                text = bodyText,
                modifier = Modifier.fillMaxWidth(),
                style = textStyle,
                onClick = { offset ->
                    val annotations = bodyText.getStringAnnotations("protocol", offset, offset)
                    if (annotations.isNotEmpty()) {
                        // getStringAnnotations returns the annotations whose range covers the
                        // tapped offset. A tap on plain text gives an empty list and changes
                        // nothing, while a tap inside a link label opens that label's URL.
                        agreementUrl.value = annotations.first().item
                    }
                }
            )

            Spacer(modifier = Modifier.height(22.dp))

            // 两个按钮：暂不使用（不主色）+ 同意（主色）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // "暂不使用" 按钮：灰色背景
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFF5F6F8))
                        .clickable { onExit() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂不使用",
                        color = textSecondary,
                        fontSize = 15.sp
                    )
                }

                // Both button boxes use weight 1f, so they split the row width left after this
                // 14dp gap equally.
                Spacer(modifier = Modifier.width(14.dp))

                // 同意 按钮：主色背景
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(primary)
                        .clickable { onAgree() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "同意",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * 内嵌协议页面（WebView 后台加载 + 文本展示）
 */
@Composable
fun AgreementOverlay(
    url: String,
    title: String,
    onBack: () -> Unit
) {
    // URLDecoder turns %xx escapes into characters and '+' into spaces. The two constant URLs
    // contain neither, so they pass through unchanged.
    val decodedUrl = remember(url) { URLDecoder.decode(url, "UTF-8") }
    // This state is not keyed on url. It starts fresh each time because closing the page removes
    // this composable from composition.
    val pageText = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // A Handler on the main looper lets the delayed reads call evaluateJavascript on the UI
    // thread. Because it is remembered per overlay, onRelease clears only this overlay's posts.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 拦截返回键
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 顶栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "‹",
                modifier = Modifier
                    .size(42.dp)
                    .clickable { onBack() },
                color = textPrimary,
                fontSize = 32.sp,
                textAlign = TextAlign.Center
            )
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // This 42dp spacer mirrors the 42dp back glyph, so the weighted title is centred on
            // the full width.
            Spacer(modifier = Modifier.width(42.dp))
        }

        // 内容区域：文本提取成功显示文本，加载中显示进度，失败显示提示
        if (pageText.value != null) {
            Text(
                text = pageText.value ?: "",
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                color = Color(0xFF333333),
                fontSize = 15.sp,
                lineHeight = 24.sp
            )
        } else if (loading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = primary, strokeWidth = 3.dp)
            }
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "内容加载失败，请稍后重试", color = textHint, fontSize = 14.sp)
            }
        }
    }

    // WebView 仅在后台加载用于提取文本（完全不可见）
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript and DOM storage are enabled so the page can run its scripts before
                // its text is read.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // The view is INVISIBLE and also drawn with alpha 0, so the page is never shown,
                // although it still fills the screen in layout.
                visibility = View.INVISIBLE
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        Log.e("AgreementOverlay", "pageFinished: $url")
                        // This counter is captured by the local function. Each onPageFinished call
                        // starts its own chain with its own counter.
                        var retry = 0
                        // 延迟读取正文文本，内容过短时最多重试 3 次
                        fun extract() {
                            // Each attempt waits 1500 ms. With up to four reads, the last one runs
                            // about 6 s after the page finishes.
                            mainHandler.postDelayed({
                                view.evaluateJavascript(
                                    "(function(){var b=document.body;if(!b)return '';return b.innerText;})()"
                                ) { result ->
                                    val text = try {
                                        // evaluateJavascript hands back a JSON literal, so a
                                        // string arrives quoted and escaped, and nextValue
                                        // unquotes it. A JSON null, or any other non-string value,
                                        // becomes "". A null or empty result makes nextValue
                                        // throw, and the catch also turns that into "".
                                        val t = JSONTokener(result ?: "").nextValue()
                                        if (t is String) t else ""
                                    } catch (_: Exception) { "" }
                                    Log.e("AgreementOverlay", "extracted len=${text.length} retry=$retry")
                                    // A text is accepted only when it is longer than 50
                                    // characters. For example, a 30-character placeholder is
                                    // rejected and read again later.
                                    if (text.isNotBlank() && text.length > 50) {
                                        pageText.value = text
                                        loading.value = false
                                    } else if (retry < 3) {
                                        // The count goes up before rescheduling, so reads happen
                                        // at retry values 0, 1, 2 and 3 before the else branch
                                        // ends loading.
                                        retry++; extract()
                                    } else {
                                        // Ending loading without text switches the content area to
                                        // the failure message.
                                        loading.value = false
                                    }
                                }
                            }, 1500L)
                        }
                        // This starts the first delayed read, and later reads come only from the
                        // callback above.
                        extract()
                    }
                }
                // The page is loaded only once, in the factory. The empty update block means later
                // recompositions do not reload it.
                loadUrl(decodedUrl)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .alpha(0f),
        update = { },
        // Leaving the page drops the pending reads and frees the WebView.
        onRelease = { mainHandler.removeCallbacksAndMessages(null); it.destroy() }
    )
}
