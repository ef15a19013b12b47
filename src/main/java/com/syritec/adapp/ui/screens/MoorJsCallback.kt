/*
 * Forwards a page's JavaScript onCloseEvent call to onClose; WebView invokes such methods off the
 * main thread.
 */
package com.syritec.adapp.ui.screens

import android.webkit.JavascriptInterface

/** 供网页 JS 调用的关闭回调 */
class MoorJsCallback(private val onClose: () -> Unit) {
    @JavascriptInterface
    fun onCloseEvent() {
        onClose()
    }
}
