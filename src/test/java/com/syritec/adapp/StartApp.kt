package com.syritec.adapp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The app's start under Robolectric (its host here): launches MainActivity, lets a few seconds of
 * app time pass and prints every text and content description on the screen.
 *   mvn -q test -Dtest=StartApp -Dstart.screenshot=start.png   (the PNG lands in target/screenshots)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.mainClock.advanceTimeBy(3_000)
        println("=== screen of ${rule.activity.javaClass.name} ===")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        println("=== end ===")
        System.getProperty("start.screenshot")?.let { rule.onRoot().captureToImageRobolectric().savePng(it) }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[image: $it]" }
        return own + node.children.flatMap { texts(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
