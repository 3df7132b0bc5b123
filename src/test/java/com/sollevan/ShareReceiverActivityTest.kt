/*
 * Drives ShareReceiverActivity under Robolectric with a fixed commands.json, then checks what each
 * run writes to its log. setUp links the prefix, starts the server and writes five commands into
 * the config file before any activity launches, so the sheet reads them; stop kills the server
 * after every test. Each test sends a share intent, taps a command in the Compose UI, then
 * runStartedService starts the ForegroundService the activity asked for, and assertLog compares
 * cacheDir/<processId>.log. The work spans the compose clock, the main looper and real threads, so
 * waitFor steps all three.
 */
package com.sollevan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sollevan.autopieapp.data.CommandExtra
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandStep
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.ForegroundService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The share sheet, the extras sheet and a two-step command. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ShareReceiverActivityTest {
    /**
     * An empty compose rule launches no activity of its own; it attaches to whatever
     * ActivityScenario or Robolectric.buildActivity puts on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StandIns.linkPrefix(app)
        StandIns.startServer()
        // Echo prints INPUT_TEXT and INPUT_FILES joined by "|", so sharing "hello share" with no
        // files logs "hello share|\n". Greet has a required text extra that opens the extras
        // sheet. set-var and use-var are MANUAL, and the tests expect them to stay off the share
        // sheet while Two steps chains them.
        val commands = mapOf(
            "Echo" to CommandModel(type = CommandType.SHARE, exec = "printf", command = "'%s|%s\\n' \"\$INPUT_TEXT\" \"\$INPUT_FILES\""),
            "Greet" to CommandModel(type = CommandType.SHARE, exec = "printf", command = "'hi %s\\n' \"\$WHO\"",
                extras = listOf(CommandExtra(id = "who", name = "WHO", type = "text", required = true))),
            "Two steps" to CommandModel(type = CommandType.SHARE, steps = listOf(CommandStep("set-var"), CommandStep("use-var"))),
            "set-var" to CommandModel(type = CommandType.MANUAL, exec = "export", command = "STAGE_VAR=first"),
            "use-var" to CommandModel(type = CommandType.MANUAL, exec = "echo", command = "\"second saw \$STAGE_VAR\""),
        )
        // The path comes from the provider registered in Koin, so the activity reads this same
        // file; it must be written before any share is launched.
        GlobalContext.get().get<AutoPieConfigPathProvider>().getConfigFile("commands.json").writeText(Gson().toJson(commands))
    }

    @After
    fun stop() = StandIns.stopServer()

    /**
     * Returns the first non-null result of what, trying up to 300 times; each round also sleeps
     * 100 ms of real time so shell processes and IO threads can progress, giving roughly 30 s
     * before the error.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) {
            // Delays in effects run on the compose test clock, the rest on the main looper.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    /**
     * Counts nodes whose text equals the argument exactly, which is the default of
     * onAllNodesWithText.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Unit.takeIf turns the condition into the non-null value that waitFor waits for.
     */
    private fun waitCount(text: String, n: Int) = waitFor { Unit.takeIf { count(text) == n } }

    // Runs the next start of ForegroundService the way Android would; returns its process id.
    private fun runStartedService(): Int {
        // Robolectric only records startService calls, so nothing runs until this pops the
        // recorded intent and calls create and startCommand on a service built from it.
        val started = waitFor { shadowOf(app).nextStartedService }
        Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1)
        // The activity puts the process id into the intent; it names the log file, and 0 comes
        // back if the extra is absent.
        return started.getIntExtra("processId", 0)
    }

    private fun assertLog(expected: String, processId: Int) {
        val log = File(app.cacheDir, "$processId.log")
        // runCatching swallows the timeout so that a mismatch fails in assertEquals with both
        // texts shown rather than with "timed out"; a missing file compares as null.
        runCatching { waitFor { log.takeIf { it.isFile && it.readText() == expected } } }
        assertEquals(expected, log.takeIf { it.isFile }?.readText())
    }

    private fun sendText(text: String) = Intent(Intent.ACTION_SEND).setClass(app, ShareReceiverActivity::class.java)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    private fun share(text: String) = ActivityScenario.launch<ShareReceiverActivity>(sendText(text))

    // Robolectric marks a finished activity as finishing; it destroys it only when the test closes it.
    private fun ActivityScenario<*>.waitFinished() = waitFor {
        var finishing = false
        onActivity { finishing = it.isFinishing }
        finishing.takeIf { it }
    }

    @Test
    fun tappedShareCommandRunsOnTextAndFinishes() {
        share("hello share").use { scenario ->
            waitCount("Echo", 1)
            listOf("Greet", "Two steps").forEach { compose.onNodeWithText(it).assertExists() }
            assertEquals(0, count("set-var"))
            // Typing "gre" must hide Echo but keep Greet; clearing the search must bring Echo
            // back.
            compose.onNode(hasSetTextAction()).performTextInput("gre")
            waitCount("Echo", 0)
            compose.onNodeWithText("Greet").assertExists()
            compose.onNodeWithContentDescription("Clear Search").performClick()
            waitCount("Echo", 1)
            compose.onNodeWithText("Echo").performClick()
            assertLog("hello share|\n", runStartedService())
            scenario.waitFinished()
        }
    }

    @Test
    fun requiredExtraOpensSheetAndTwoStepsShareOneShell() {
        share("hello share").use { scenario ->
            waitCount("Greet", 1)
            compose.onNodeWithText("Greet").performClick()
            waitCount("WHO", 1)
            // The test relies on the last editable field being the one for WHO, since the run must
            // print "hi Bob".
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Bob")
            // A dismissed file picker leaves the typed paths alone.
            compose.onNode(hasSetTextAction() and hasText("Paths, separated by ,")).performTextInput("notes.txt")
            compose.onNodeWithContentDescription("Attach files").performClick()
            // Delivers a cancelled result for the picker intent the activity started, as if the
            // user backed out of it.
            scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) } }
            // Seeing notes.txt exactly once afterwards shows the cancelled result did not
            // overwrite the typed paths.
            waitCount("notes.txt", 1)
            compose.onNodeWithText("RUN").performClick()
            assertLog("hi Bob\n", runStartedService())
            scenario.waitFinished()
        }
        share("two").use { scenario ->
            waitCount("Two steps", 1)
            compose.onNodeWithText("Two steps").performClick()
            // Both steps start the service with one process id, and the second step sees STAGE_VAR
            // exported by the first, so they run in one shell and write one log.
            val processId = runStartedService()
            assertEquals(processId, runStartedService())
            assertLog("second saw first\n", processId)
            scenario.waitFinished()
        }
    }

    @Test
    fun newShareReplacesSheetAndSendMultipleGivesFiles() {
        // Each file holds its own name as text, so it exists for the run.
        val files = listOf("a.txt", "b.txt").map { File(app.cacheDir, it).apply { writeText(it) } }
        // The controller delivers onNewIntent the way Android does to a running activity.
        val controller = Robolectric.buildActivity(ShareReceiverActivity::class.java, sendText("hello share")).setup()
        waitCount("Greet", 1)
        compose.onNodeWithText("Greet").performClick()
        waitCount("WHO", 1)
        // The new intent carries the two file URIs under "extra_file_uris" and no text; the open
        // extras sheet for Greet must disappear (WHO count drops to 0).
        controller.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, ShareReceiverActivity::class.java)
                .putParcelableArrayListExtra("extra_file_uris", ArrayList(files.map { Uri.fromFile(it) }))
        )
        waitCount("WHO", 0)
        compose.onNodeWithText("Echo").performClick()
        // INPUT_TEXT is empty and INPUT_FILES lists the two paths separated by a newline, so the
        // log is "|" then both paths.
        assertLog("|${files[0].path}\n${files[1].path}\n", runStartedService())
        // With no ActivityScenario here, the controller's activity is polled until it is
        // finishing.
        waitFor { controller.get().takeIf { it.isFinishing } }
    }
}
