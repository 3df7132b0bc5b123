/*
 * Drives MainActivity under Robolectric on a tall screen, so that whole lists and sheets are in
 * the semantics tree. It opens the catalog tab to check command details, the compatibility
 * warning, the install path into commands.json and the error shown for a broken answer, then opens
 * the package list to check paging and details. Each test starts the catalog server itself, before
 * launch, and stops it afterwards. The cached repository file is deleted first, so every test
 * fetches fresh.
 */
package com.sollevan.autopieapp.presentation.screens

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sollevan.MainActivity
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The catalog tab, its details sheet and install, and the package list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CloudCatalogTest {
    // v2: effects resume on the main thread, as on a device (v1 resumes them on the IO thread).
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The Robolectric application, used to build the launch intent.
     */
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Marks the first-run package prompt as handled, so that it does not cover the tabs.
     */
    @Before
    fun promptHandled() {
        runBlocking {
            KoinJavaComponent.get<AppPreferences>(AppPreferences::class.java)
                .setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true)
        }
        // AutoPieCoreService is an object: its cache may come from another test of this JVM.
        AutoPieCoreService.repositoryJsonFile().delete()
    }

    /**
     * Runs after every test, including the ones that fail midway.
     */
    @After
    fun stop() = StandIns.stopServer()

    /**
     * Polls for up to 30 s. Each check first lets composition and effects settle, so text that
     * comes from a network answer has time to appear.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks the bottom-bar tab with this content description. Callers close the scenario through
     * use.
     */
    private fun launchOnTab(description: String) =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also {
            compose.onNodeWithContentDescription(description).performClick()
        }

    @Test
    fun catalogShowsReadmeAndInstallPutsCommandOnHome() {
        StandIns.startServer()
        // The "technology" tab lists the catalog.
        launchOnTab("technology").use {
            waitText("Word count")
            compose.onNodeWithText("Word count").performClick()
            waitText("Prints how many words", substring = true)
            // Word count is compatible with this app build, so the details sheet shows no warning.
            compose.onAllNodesWithText("Incompatible AutoPie version").assertCountEquals(0)
            compose.onNodeWithText("INSTALL").performClick()
            val config = KoinJavaComponent.get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java)
                .getConfigFile("commands.json")
            // Waits for the install to write the config. The id is looked for as text before the
            // JSON is parsed.
            compose.waitUntil(30_000) { compose.waitForIdle(); config.isFile && "text.word-count" in config.readText() }
            // commands.json is keyed by display name; the catalog id and version are stored inside
            // the entry.
            val entry = JsonParser.parseString(config.readText()).asJsonObject.getAsJsonObject("Word count")
            assertEquals("text.word-count" to "1.0.0", entry["id"].asString to entry["version"].asString)
            // The "perfil" tab lists commands.json. With one command installed, it shows that
            // command and no longer offers "Install New".
            compose.onNodeWithContentDescription("perfil").performClick()
            waitText("Word count")
            compose.onAllNodesWithText("Install New").assertCountEquals(0)
        }
    }

    @Test
    fun commandNeedingNewerAppShowsIncompatibility() {
        StandIns.startServer()
        launchOnTab("technology").use {
            waitText("Video to GIF")
            compose.onNodeWithText("Video to GIF").performClick()
            waitText("Incompatible AutoPie version")
            // The sheet states the minimum that the app fails to reach.
            waitText("Minimum: 9.0.0", substring = true)
        }
    }

    @Test
    fun brokenCatalogAnswerShowsError() {
        // With "--broken" the server's answer cannot be read. The tab then shows both the error
        // and its empty-catalog text.
        StandIns.startServer("--broken")
        launchOnTab("technology").use {
            waitText("Command repository is unavailable")
            compose.onNodeWithText("The catalog is empty").assertExists()
        }
    }

    @Test
    fun installNewPagesThroughPackagesAndOpensDetails() {
        StandIns.startServer()
        // "Install New" on the commands tab opens the package list, which loads one page at a
        // time.
        launchOnTab("perfil").use {
            waitText("Install New")
            compose.onNodeWithText("Install New").performClick()
            waitText("jq")
            // openssh is not in the first page, so it must not appear before LOAD MORE is pressed.
            compose.onAllNodesWithText("openssh").assertCountEquals(0)
            compose.onNodeWithText("LOAD MORE").performClick()
            waitText("rsync")
            compose.onAllNodesWithText("yt-dlp").assertCountEquals(0)
            compose.onNodeWithText("LOAD MORE").performClick()
            waitText("yt-dlp")
            // Once the last page has loaded, the button is gone.
            compose.onAllNodesWithText("LOAD MORE").assertCountEquals(0)
            compose.onNodeWithText("rsync").performClick()
            // The sheet renders the package's markdown; the list shows its raw text.
            waitText("Fast incremental file transfer.")
        }
    }
}
