/*
 * Test helpers for screenshots under Robolectric: a node is copied out of its activity window with
 * PixelCopy, the bitmap is written as a PNG under target/screenshots, and the activity is found by
 * unwrapping the view's context.
 */
package com.syritec.adapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.roundToInt

/**
 * Screenshot of a node under Robolectric: Compose's captureToImage() waits for a redraw that never
 * comes on Robolectric's paused main Looper, so this copies the node's bounds with PixelCopy
 * (needs @GraphicsMode(NATIVE)).
 */
fun SemanticsNodeInteraction.captureToImageRobolectric(): Bitmap {
    val node = fetchSemanticsNode("capture")
    // The semantics root is cast to ViewRootForTest to reach the Android view that holds the
    // composition.
    val view = (node.root as ViewRootForTest).view
    val activity = view.context.findActivity() ?: error("no Activity for $view")
    val b = node.layoutInfo.coordinates.boundsInWindow()
    val rect = Rect(b.left.roundToInt(), b.top.roundToInt(), b.right.roundToInt(), b.bottom.roundToInt())
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    // Int.MIN_VALUE marks that the callback has not run, so the check below also fails if the
    // callback never fires.
    var result = Int.MIN_VALUE
    PixelCopy.request(activity.window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The result is delivered through the main-looper handler, so the looper must be idled before
    // result is read.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}

fun Bitmap.savePng(name: String): File {
    val file = File("target/screenshots", name)
    file.parentFile.mkdirs()
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${file.absolutePath}")
    return file
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
