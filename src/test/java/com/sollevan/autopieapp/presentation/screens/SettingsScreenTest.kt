/*
 * Runs MainActivity on a tall screen for three flows on the settings screen and at first launch.
 * The dark-theme switch is checked by the colour of a title, including after the activity is
 * recreated. Restoring command packages updates an old catalog command, keeps a local one and then
 * installs the missing package. The first-run keyword prompt installs the ffmpeg commands and
 * their package exactly once. Package installs are checked in the dpkg status file under the app's
 * files directory. Some tests link the prefix and start the catalog server before launch; the
 * server is stopped after every test.
 */
package com.sollevan.autopieapp.presentation.screens

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sollevan.MainActivity
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.ui.theme.Purple40
import com.sollevan.ui.theme.Purple80
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Theme switches, restore command packages and the first-run keyword prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsScreenTest {
    // v2: effects resume on the main thread, as on a device (v1 resumes them on the IO thread).
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Getters resolve through Koin on each access, so they follow the instances of the running
     * app.
     */
    private val preferences get() = KoinJavaComponent.get<AppPreferences>(AppPreferences::class.java)
    private val commandsFile get() = KoinJavaComponent.get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java)
        .getConfigFile("commands.json")
    /**
     * The dpkg status file of the app's prefix, which gains a "Package: ffmpeg" stanza once ffmpeg
     * is installed.
     */
    private val dpkgStatus get() = File(context.filesDir, "usr/var/lib/dpkg/status")

    @After
    fun stop() = StandIns.stopServer()

    /**
     * Allows 60 s, longer than the other screen tests, since these flows install packages.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(60_000) { compose.waitForIdle(); condition() }
    private fun waitText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With promptHandled, the flag is stored before launch so the first-run prompt stays closed.
     * With false, whatever is already stored is kept.
     */
    private fun launch(promptHandled: Boolean = true): ActivityScenario<MainActivity> {
        if (promptHandled) runBlocking { preferences.setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true) }
        return ActivityScenario.launch(Intent(context, MainActivity::class.java))
    }

    // The colour MainActivity draws a primary-coloured title in.
    private fun titleColor(): Color {
        // GetTextLayoutResult fills the list with the text's layout, and the style inside it gives
        // the colour that was actually drawn.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Appearance").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.color
    }

    @Test
    fun darkThemeSwitchRecoloursAndSurvivesRecreate() {
        launch().use { scenario ->
            compose.onNodeWithContentDescription("settings").performClick()
            waitText("Appearance")
            // Nothing stored means the dark theme.
            assertEquals(Purple80, titleColor())
            // Switches: use system theme, dark theme, ...
            compose.onAllNodes(isToggleable())[1].performClick()
            // The title takes the other primary colour once the switch applies.
            waitUntil { titleColor() == Purple40 }
            scenario.recreate()
            waitText("Appearance")
            assertEquals(Purple40, titleColor())
            // Switching back restores the first colour, which must also survive a recreate.
            compose.onAllNodes(isToggleable())[1].performClick()
            waitUntil { titleColor() == Purple80 }
            scenario.recreate()
            waitText("Appearance")
            assertEquals(Purple80, titleColor())
        }
    }

    // Native graphics measure the buttons' texts as a device does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun restoreReplacesOldCatalogCommandAndInstallsMissingPackages() {
        // Links the prefix and starts the server before writing the config and launching.
        StandIns.linkPrefix(context)
        StandIns.startServer()
        // MP3 carries a catalog id at an old version and needs ffmpeg; Mine has an id that the
        // test's catalog does not list.
        commandsFile.writeText(
            """{"MP3": {"id": "media.to-mp3", "version": "1.0.0", "type": "SHARE", "exec": "ffmpeg", "command": "old"},
               "Mine": {"id": "local.mine", "type": "SHARE", "command": "echo hi"}}"""
        )
        launch().use {
            compose.onNodeWithContentDescription("settings").performClick()
            waitText("Restore command packages")
            compose.onNodeWithText("Restore command packages").performClick()
            // Restore ends by naming the packages the restored commands need but lack.
            waitText("Missing packages: ffmpeg", substring = true)
            val config = JsonParser.parseString(commandsFile.readText()).asJsonObject
            // MP3 now has the catalog's version, while Mine is left untouched.
            assertEquals("1.2.0", config["MP3"].asJsonObject["version"].asString)
            assertEquals("echo hi", config["Mine"].asJsonObject["command"].asString)
            // Each button shows whole: as tall as the others, inside the dialog's window.
            val dialog = compose.onNode(isDialog()).fetchSemanticsNode().boundsInWindow
            val buttons = listOf("Install missing packages", "Check / retry packages", "Close")
                .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInWindow }
            // The bounds are the failure message. Every button must be as tall as the first and
            // end inside the dialog.
            assertTrue(buttons.toString(), buttons.all { it.height == buttons[0].height && it.bottom <= dialog.bottom })
            compose.onNodeWithText("Install missing packages").performClick()
            // After the install, a fresh check finds nothing missing, and dpkg records ffmpeg.
            waitText("No packages are missing.", substring = true)
            assertTrue(dpkgStatus.readText().contains("Package: ffmpeg"))
            compose.onNodeWithText("Close").performClick()
            // Close dismisses the dialog.
            waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun firstRunKeywordPromptInstallsFfmpegCommandsOnce() {
        StandIns.linkPrefix(context)
        StandIns.startServer()
        // Removes the cached catalog so that the prompt fetches it from the server.
        AutoPieCoreService.repositoryJsonFile().delete()
        launch(promptHandled = false).use {
            waitText("Install tools and commands")
            compose.onNodeWithText("ffmpeg").performClick()
            compose.onNodeWithText("INSTALL").performClick()
            waitUntil { commandsFile.isFile && "media.video-to-gif" in commandsFile.readText() }
            // Reads the catalog id of every entry; both commands and no others must be present.
            val ids = JsonParser.parseString(commandsFile.readText()).asJsonObject.entrySet().map { it.value.asJsonObject["id"].asString }
            assertEquals(setOf("media.to-mp3", "media.video-to-gif"), ids.toSet())
            assertTrue(dpkgStatus.readText().contains("Package: ffmpeg"))
            assertTrue(preferences.getBoolSync(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, false))
        }
        // The flag is not set here, so the missing prompt proves the first run stored it. Home
        // shows an installed command instead.
        launch(promptHandled = false).use {
            waitText("Convert to MP3")
            compose.onAllNodesWithText("Install tools and commands").assertCountEquals(0)
        }
    }
}
