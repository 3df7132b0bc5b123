/*
 * Drives MainActivity under Robolectric with a Compose test rule: switching tabs, opening sheets
 * through MainViewModel events, editing, cloning, deleting and creating commands, running one and
 * following its logs, toggling debug mode, and showing a home-screen widget. Each test starts from
 * a commands.json holding one SHARE command "greet" and checks results both on screen and in that
 * file. A run is carried out by taking the service start Robolectric recorded and running
 * ForegroundService directly. The history row it writes gives the process id that names the log
 * file.
 */
package com.sollevan

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.ForegroundService
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.presentation.viewModels.CommandsListScreenViewModel
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.widget.CommandWidget
import com.sollevan.autopieapp.widget.CommandWidgetReceiver
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tabs, sheets on events, details, edit, clone, delete, create, history, widget. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the file is looked up through Koin on each use.
     */
    private val commandsFile get() = KoinJavaComponent.get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java)
        .getConfigFile("commands.json")
    /**
     * Parses the file again on each call, so assertions see what was saved last.
     */
    private fun commands(): JsonObject = JsonParser.parseString(commandsFile.readText()).asJsonObject

    @Before
    fun setUp() {
        runBlocking {
            KoinJavaComponent.get<AppPreferences>(AppPreferences::class.java)
                .setBool(AppPreferences.INIT_PACKAGE_COMMANDS_PROMPT_HANDLED, true)
        }
        commandsFile.parentFile?.mkdirs()
        // In the shell, $((1+1)) and $((2+2)) give "out-2" on stdout and "err-4" on stderr, the
        // texts later tests look for. "note" is an extra field that editing must keep.
        commandsFile.writeText("""{"greet": {"type": "SHARE", "command": "echo out-$((1+1)); echo err-$((2+2)) >&2", "note": "kept"}}""")
    }

    @After
    fun stop() = StandIns.stopServer()

    /**
     * Advances the compose clock and the main looper by 100 ms each round, for up to 300 rounds,
     * and returns the first non-null value.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) {
            // Delays in effects run on the compose test clock, the rest on the main looper.
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    private fun waitText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().firstOrNull() }

    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo throws when the node has no scrollable parent, and then the click goes
        // ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun openDetails(name: String) {
        // The card (not a tag chip of the same name).
        val card = hasText(name) and hasText("SHARE")
        waitFor { compose.onAllNodes(card).fetchSemanticsNodes().firstOrNull() }
        compose.onNode(card).performClick()
        // The details sheet is open once "Debug Mode" shows.
        waitText("Debug Mode")
    }

    /**
     * Finds the one CommandsListScreenViewModel in the activity's ViewModelStore and reads its
     * current filtered list. single() fails when there is none or more than one.
     */
    private fun ActivityScenario<MainActivity>.homeCommands(): List<CommandModel> {
        var list = emptyList<CommandModel>()
        onActivity { a ->
            list = a.viewModelStore.keys().mapNotNull { key -> a.viewModelStore[key] as? CommandsListScreenViewModel }
                .single().filteredListOfCommands.value
        }
        return list
    }

    /**
     * Started with the launcher's action and category, as a tap on the app icon would start it.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    )

    @Test
    fun startShowsTabsAndOpensSheetsOnEvents() {
        StandIns.startServer()
        launch().use {
            waitText("greet")
            // Each tab is checked by a text only it shows; "perfil" leads back to the command
            // list.
            compose.onNodeWithContentDescription("technology").performClick()
            waitText("Word count")
            compose.onNodeWithContentDescription("settings").performClick()
            waitText("Appearance")
            compose.onNodeWithContentDescription("perfil").performClick()
            waitText("greet")
            val main = KoinJavaComponent.get<MainViewModel>(MainViewModel::class.java)
            // The events open the sheets straight from a bare CommandModel, without tapping a
            // card.
            main.dispatchEvent(ViewModelEvent.OpenCommandDetails(CommandModel(name = "greet", command = "echo")))
            waitText("Debug Mode")
            main.dispatchEvent(ViewModelEvent.OpenCommandHistory(CommandModel(name = "greet", command = "echo")))
            // Nothing has run in this test, so greet's history is empty.
            waitText("There is no history here yet.")
        }
    }

    @Test
    fun detailsEditSavesClonesAndDeletes() {
        launch().use {
            openDetails("greet")
            click("EDIT")
            // The field is matched by its edit action and its current text, so it is the command
            // field and not the name field.
            val field = hasSetTextAction() and hasText("echo out-", substring = true)
            waitFor { compose.onAllNodes(field).fetchSemanticsNodes().firstOrNull() }
            compose.onNode(field).performTextReplacement("echo changed")
            click("SAVE")
            waitFor { commands()["greet"]?.asJsonObject?.get("command")?.asString?.takeIf { it == "echo changed" } }
            // The card hands its list entry to the sheet, so clone only once the list has reloaded.
            waitFor { it.homeCommands().singleOrNull { c -> c.name == "greet" && c.command == "echo changed" } }
            // The unrelated "note" field is still in the saved entry after the edit.
            assertEquals("kept", commands()["greet"].asJsonObject["note"].asString)

            openDetails("greet")
            click("CLONE")
            // The clone is saved under the original name plus " (copy)", with the edited command.
            waitFor { commands()["greet (copy)"] }
            assertEquals("echo changed", commands()["greet (copy)"].asJsonObject["command"].asString)

            openDetails("greet (copy)")
            click("EDIT")
            waitText("SAVE")
            // Deleting is reached from the edit sheet and confirmed with "Yes"; afterwards only
            // greet is left.
            compose.onNodeWithContentDescription("Delete").performClick()
            click("Yes")
            waitFor { commands().takeIf { !it.has("greet (copy)") } }
            assertEquals(setOf("greet"), commands().keySet())
        }
    }

    @Test
    fun commandCreatedInAddSheetAppearsOnHome() {
        launch().use {
            waitText("greet")
            compose.onNodeWithContentDescription("New command").performClick()
            waitText("CREATE")
            compose.onNode(hasSetTextAction() and hasText("My command")).performTextReplacement("greet")
            compose.onNode(hasSetTextAction() and hasText("echo \"\$INPUT_TEXT\"")).performTextReplacement("echo HEY")
            click("CREATE")
            // A duplicate name is refused with this message, and the sheet stays open for another
            // try.
            waitText("A command named greet already exists")
            compose.onNode(hasSetTextAction() and hasText("greet")).performTextReplacement("Café Crème")
            click("CREATE")
            // The sheet has closed once no CREATE node is left.
            waitFor { compose.onAllNodesWithText("CREATE").fetchSemanticsNodes().isEmpty().takeIf { it } }
            waitText("Café Crème")
            val entry = commands()["Café Crème"].asJsonObject
            // The id is derived from the name: "Café Crème" becomes "local.cafe-creme", with
            // accents dropped, lower case, and a hyphen for the space.
            assertEquals("echo HEY" to "local.cafe-creme", entry["command"].asString to entry["id"].asString)
        }
    }

    @Test
    fun runIsListedInHistoryWithLiveLogAndPrettyOutput() {
        StandIns.linkPrefix(app)
        launch().use {
            val row = runGreet()

            openDetails("greet")
            click("HISTORY")
            click("OPEN LOGS")
            // The viewers are only recorded as started intents, so each is launched by hand below.
            val viewer = startedActivity(OutputViewerActivity::class.java)
            click("OPEN PRETTY OUTPUT")
            val pretty = startedActivity(OutputPresentationActivity::class.java)

            ActivityScenario.launch<OutputViewerActivity>(viewer).use {
                waitText("err-4", substring = true)
                // The viewer follows the log while it grows.
                File(app.cacheDir, "${row.processId}.log").appendText("late-line\n")
                waitText("late-line", substring = true)
            }
            ActivityScenario.launch<OutputPresentationActivity>(pretty).use {
                waitText("out-2")
                // The pretty output shows stdout only: "out-2" is there and "err-4" is not.
                assertFalse(compose.onAllNodesWithText("err-4", substring = true).fetchSemanticsNodes().any())
            }
        }
    }

    @Test
    fun debugModeKeepsTheCommandsOwnResultAndSwitchesBack() {
        StandIns.linkPrefix(app)
        // In the raw string, \n reaches JSON as an escape, so greet's saved command ends with a
        // newline. "fails" ends in false, so it exits non-zero.
        commandsFile.writeText("""{"greet": {"type": "SHARE", "command": "date +%Y\n"}, "fails": {"type": "SHARE", "command": "date; false"}}""")
        fun text(name: String) = commands()[name].asJsonObject["command"].asString
        launch().use {
            for (name in listOf("greet", "fails")) {
                openDetails(name)
                // Turning the switch rewrites the saved command, and the wait lasts until the
                // saved text contains "read".
                compose.onNode(isToggleable()).performClick()
                waitFor { text(name).takeIf { "read" in it } }
                // The sheet closes once the switch has moved.
                waitFor { compose.onAllNodesWithText("Debug Mode").fetchSemanticsNodes().takeIf { it.isEmpty() } }
            }
            // With debug mode on, runs still report the command's own outcome: greet succeeds and
            // fails fails.
            assertTrue(runGreet("greet").success)
            assertFalse(runGreet("fails").success)
            openDetails("greet")
            // Turning the switch off restores the exact original text, trailing newline included.
            compose.onNode(isToggleable()).assertIsOn().performClick()
            waitFor { text("greet").takeIf { it == "date +%Y\n" } }
        }
    }

    // RUN in the details sheet, then RUN in the extras sheet; the service is run as Android would run it.
    private fun runGreet(name: String = "greet"): CommandHistoryEntity {
        openDetails(name)
        click("RUN")
        // "CANCEL" shows that the extras sheet is open and its RUN button is on screen.
        waitText("CANCEL")
        click("RUN")
        val started = waitFor { shadowOf(app).nextStartedService }
        Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1)
        val dao = KoinJavaComponent.get<AppDatabase>(AppDatabase::class.java).commandHistoryDao()
        // Waits until exactly one history row with that name exists.
        return waitFor { runBlocking(Dispatchers.IO) { dao.getAllWithName(name) }.singleOrNull() }
    }

    @OptIn(ExperimentalGlanceApi::class)
    private fun widgetTexts(id: GlanceId): List<String> {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(runBlocking { CommandWidget().compose(app, id) }.apply(app, FrameLayout(app)))
    }

    @Test
    fun addWidgetShowsTheCommandAndItsRunState() {
        StandIns.linkPrefix(app)
        launch().use {
            openDetails("greet")
            click("ADD WIDGET")
            // The launcher places the widget and sends its first update to the receiver. Glance's
            // updates run on WorkManager, which Robolectric does not start; the widget is composed directly.
            WorkManager.initialize(app, Configuration.Builder().build())
            val receiver = ComponentName(app, CommandWidgetReceiver::class.java)
            // The widget is bound under id 7, the same id the update broadcast then names.
            shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, AppWidgetProviderInfo().apply { provider = receiver })
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
            shadowOf(Looper.getMainLooper()).idle()
            val id = waitFor { runBlocking { GlanceAppWidgetManager(app).getGlanceIds(CommandWidget::class.java) }.singleOrNull() }
            // Before any run, the widget shows the command's name and "Tap to run"; after a run it
            // shows "Done".
            assertEquals(listOf("greet", "Tap to run"), widgetTexts(id))
            runGreet()
            waitFor { widgetTexts(id).takeIf { it == listOf("greet", "Done") } }
        }
    }

    private fun startedActivity(activity: Class<*>): Intent = waitFor {
        // Pulls recorded activity starts until one matches; earlier non-matching starts are
        // dropped, and once none are left the poll tries again.
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == activity.name }
    }
}
