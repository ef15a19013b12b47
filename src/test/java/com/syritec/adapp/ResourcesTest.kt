/*
 * Checks resources against the main source: every R.drawable name written in a .kt file under
 * src/main/java must resolve and load, and Theme_APP must turn off the action bar and the window
 * title.
 */
package com.syritec.adapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun everyDrawableTheCodeNamesLoads() {
        // The path is relative to the working directory, so the test must run from the module
        // root; from anywhere else the walk finds nothing.
        val names = File("src/main/java").walkTopDown().filter { it.extension == "kt" }
            .flatMap { Regex("""R\.drawable\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        // A floor of 31 names keeps an empty or broken scan from passing with no checks.
        assertTrue(names.size >= 31)
        names.forEach { name ->
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            assertTrue("missing drawable $name", id != 0)
            assertNotNull(name, context.getDrawable(id))
        }
    }

    @Test
    fun appThemeHasNoActionBar() {
        val theme = context.resources.newTheme().apply { applyStyle(R.style.Theme_APP, true) }
        val a = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowActionBar, android.R.attr.windowNoTitle))
        assertEquals(false, a.getBoolean(0, true))
        assertEquals(true, a.getBoolean(1, false))
        a.recycle()
    }
}
