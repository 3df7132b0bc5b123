/*
 * Writes commands.json directly and launches MainActivity to check the Home list: each command
 * with its type, search narrowing the list, saving a query as a user tag chip that filters and can
 * be deleted by long press, catalog hits for a query, and the states for an empty and a missing
 * config. The tag steps are checked both on screen and in the Room userTagsDao. The config file
 * and the database are resolved through Koin on every access, so each step sees the instances the
 * running app uses.
 */
package com.sollevan.autopieapp.presentation.screens

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollevan.MainActivity
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab lists, searches and tags the commands of commands.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeScreenTest {
    /**
     * Unlike the other screen tests, this rule is the v1 variant.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so every read asks Koin for the current provider.
     */
    private val commandsFile get() = KoinJavaComponent.get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java)
        .getConfigFile("commands.json")
    private val tags get() = KoinJavaComponent.get<AppDatabase>(AppDatabase::class.java).userTagsDao()
    // A chip, not the search field that may hold the same text.
    private fun chip(text: String) = hasText(text) and !hasSetTextAction()

    /**
     * Marks the first-run prompt as handled and starts the catalog server before each test.
     */
    @Before
    fun setUp() {
        runBlocking {
            KoinJavaComponent.get<AppPreferences>(AppPreferences::class.java)
                .setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true)
        }
        // Keeps the catalog search of a query on this machine.
        StandIns.startServer()
    }

    @After
    fun stop() = StandIns.stopServer()

    /**
     * Polls for up to 30 s, letting the UI settle before each check.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }
    /**
     * Counts the matching nodes without failing when there are none.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))

    @Test
    fun listsSearchesAndTagsCommands() {
        // Three commands, one of each type, so that every type label is shown.
        commandsFile.writeText(
            """{"Alpha": {"type": "SHARE", "command": "echo a"}, "Beta": {"type": "MANUAL", "command": "echo b"},
               "Gamma": {"type": "CRON", "command": "echo g"}}"""
        )
        launch().use {
            // Exactly one Alpha means the list has loaded.
            waitUntil { count("Alpha") == 1 }
            listOf("Beta", "Gamma", "SHARE", "MANUAL", "CRON").forEach { compose.onNodeWithText(it).assertExists() }
            // The search matches case-insensitively: "gam" keeps Gamma and hides the others.
            compose.onNode(hasSetTextAction()).performTextInput("gam")
            waitUntil { count("Alpha") == 0 && count("Beta") == 0 }
            compose.onNodeWithText("Gamma").assertExists()

            // "Add" saves the current query as a user tag, shown as a chip and stored in Room.
            // Once the tag exists, "Add" disappears.
            compose.onNodeWithText("Add").performClick()
            waitUntil { compose.onAllNodes(chip("gam")).fetchSemanticsNodes().isNotEmpty() }
            assertNotNull(runBlocking(Dispatchers.IO) { tags.getTagByName("gam") })
            compose.onAllNodesWithText("Add").assertCountEquals(0)

            // Clearing the search brings back the full list. Pressing the chip then applies the
            // same filter the query did.
            compose.onNodeWithContentDescription("Clear Search").performClick()
            waitUntil { count("Alpha") == 1 }
            compose.onNode(chip("gam")).performClick()
            waitUntil { count("Alpha") == 0 }
            compose.onNodeWithText("Gamma").assertExists()

            // A long press asks for confirmation; "Yes" removes both the chip and the stored tag.
            compose.onNode(chip("gam")).performTouchInput { longClick() }
            waitUntil { count("Are you sure you want to delete the tag -- gam") == 1 }
            compose.onNodeWithText("Yes").performClick()
            waitUntil { compose.onAllNodes(chip("gam")).fetchSemanticsNodes().isEmpty() }
            assertNull(runBlocking(Dispatchers.IO) { tags.getTagByName("gam") })
        }
    }

    @Test
    fun queryShowsCatalogHits() {
        // An empty config gives no commands, so Home offers "Install New".
        commandsFile.writeText("{}")
        launch().use {
            waitUntil { count("Install New") == 1 }
            // The second search runs on the catalog that the first one cached.
            repeat(2) {
                // Replacing rather than appending keeps the query at "video" in both rounds.
                compose.onNode(hasSetTextAction()).performTextReplacement("video")
                // Matches from the catalog are shown under their own heading.
                waitUntil { count("Available from the command catalog") == 1 }
                compose.onNodeWithText("Video to GIF").assertExists()
                compose.onNodeWithContentDescription("Clear Search").performClick()
                waitUntil { count("Install New") == 1 }
            }
        }
    }

    @Test
    fun emptyConfigOffersInstallAndMissingConfigSaysUnavailable() {
        // An empty but readable config is not reported as unavailable.
        commandsFile.writeText("{}")
        launch().use {
            waitUntil { count("Install New") == 1 }
            compose.onAllNodesWithText("Command config is unavailable").assertCountEquals(0)
        }
        // With the file gone, the second launch reports the config as unavailable and still offers
        // "Install New".
        commandsFile.delete()
        launch().use {
            waitUntil { count("Command config is unavailable") == 1 }
            compose.onNodeWithText("Install New").assertExists()
        }
    }
}
