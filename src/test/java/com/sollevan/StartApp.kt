/*
 * Sets up the same way as the share tests, then chooses one intent from system properties, lets
 * the UI settle by alternating compose idling with real sleeps, and prints every window's texts
 * before saving the fullest window as a PNG. Tab switching happens only for MainActivity, and the
 * server is stopped after the scenario is closed.
 */
package com.sollevan

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (not a test; surefire leaves it out of `mvn test`). It starts the stand-ins,
 * launches MainActivity the way the launcher does (or, with -Dstart.text, ShareReceiverActivity with
 * ACTION_SEND and that EXTRA_TEXT), prints the texts on the screen and writes target/start-screenshot.png.
 * -Dstart.tab=1|2 switches MainActivity's bottom bar to that tab first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        StandIns.linkPrefix(context)
        StandIns.startServer()
        // An empty start.text counts as unset, so -Dstart.text= still launches MainActivity.
        val text = System.getProperty("start.text")?.takeIf { it.isNotEmpty() }
        val intent = if (text != null) {
            Intent(Intent.ACTION_SEND).setClass(context, ShareReceiverActivity::class.java)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        }
        ActivityScenario.launch<android.app.Activity>(intent).use {
            settle()
            // A start.tab that is not a number, or not 1 or 2, is ignored, as is any tab when a
            // text was shared.
            val tab = System.getProperty("start.tab")?.toIntOrNull()
            if (text == null && tab != null && tab in 1..2) {
                compose.onNodeWithContentDescription(if (tab == 1) "technology" else "settings").performClick()
                settle()
            }
            // isRoot matches one node per window, so a sheet shown in its own window is a separate
            // root from the activity.
            val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
            println("== screen texts ==")
            roots.forEach { printTexts(it) }
            // The window with the most on it: a sheet over a translucent activity, else the activity.
            val busiest = roots.indices.maxBy { size(roots[it]) }
            // The roots are queried again by the same index, which relies on both queries listing
            // windows in the same order.
            val shot = compose.onAllNodes(isRoot())[busiest].captureToImage().asAndroidBitmap()
            val out = File("target/start-screenshot.png").absoluteFile
            out.parentFile.mkdirs()
            // PNG is lossless, so the quality argument of 100 has no effect.
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: $out")
        }
        StandIns.stopServer()
    }

    // Lets the IO work (config, catalog) finish and the UI recompose.
    private fun settle() {
        // waitForIdle does not wait for work on other threads, so six rounds with 500 ms of real
        // sleep give that work about 3 s before the final idle.
        repeat(6) {
            compose.waitForIdle()
            Thread.sleep(500)
        }
        compose.waitForIdle()
    }

    private fun size(node: SemanticsNode): Int = 1 + node.children.sumOf { size(it) }

    private fun printTexts(node: SemanticsNode) {
        // Text is a list because merged nodes can carry several strings; editable text is printed
        // in brackets, and only when non-empty, to tell typed input from labels.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
