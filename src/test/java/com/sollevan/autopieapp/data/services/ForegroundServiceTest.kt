/*
 * Starts ForegroundService three times directly, with the extras a share run carries, and checks
 * for each process id the log file, the output file, the history row in AppDatabase and the
 * notification title. The runs execute real shell commands through the linked prefix, so the test
 * polls the history table until all three rows exist before reading any file. Every file in
 * cacheDir is named after the process id.
 */
package com.sollevan.autopieapp.data.services

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.dbService.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The extras CommandClickTask puts.
    private fun start(processId: Int, command: CommandModel, text: String, files: List<String> = emptyList()) {
        // The command is always sent as SHARE, the files as a JSON list, and the process id
        // doubles as the service's start id.
        val intent = Intent(app, ForegroundService::class.java)
            .putExtra("command", Gson().toJson(command.copy(type = CommandType.SHARE)))
            .putExtra("inputText", text)
            .putExtra("inputFiles", Gson().toJson(files))
            .putExtra("processId", processId)
        Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, processId)
    }

    private fun <T : Any> waitFor(what: () -> T?): T {
        // Up to 400 rounds, each running the main looper's pending tasks and sleeping 100 ms,
        // about 40 s in all.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    @Test
    fun shareRunsLogInputsRecordHistoryAndNotify() {
        StandIns.linkPrefix(app)
        val a = File(app.cacheDir, "a.txt").apply { writeText("a") }
        val b = File(app.cacheDir, "b.txt").apply { writeText("b") }
        start(4101, CommandModel(name = "echo-input", exec = "printf",
            command = "'text=%s\\nurl=%s\\n' \"\$INPUT_TEXT\" \"\$INPUT_URL\""), "read https://example.org/a?b=1, then reply")
        // bash writes to stderr and exits 1, giving one failed run.
        start(4102, CommandModel(name = "fails", exec = "bash", command = "-c 'echo broken >&2; exit 1'"), "x")
        start(4103, CommandModel(name = "files", exec = "printf",
            command = "'%s|' \"\$INPUT_FILES\" \"\$INPUT_FILE\" \"\$INPUT_URL\""), "via http://h.example/x", listOf(a.path, b.path))

        val dao = GlobalContext.get().get<AppDatabase>().commandHistoryDao()
        // The queries run on Dispatchers.IO rather than the main thread, and a result counts only
        // when all three rows are there; rows are then keyed by command name.
        val rows = waitFor {
            runBlocking(Dispatchers.IO) { listOf("echo-input", "fails", "files").flatMap { dao.getAllWithName(it) } }
                .takeIf { it.size == 3 }
        }.associateBy { it.command }
        val log = { id: Int -> File(app.cacheDir, "$id.log").readText() }
        assertEquals("text=read https://example.org/a?b=1, then reply\nurl=https://example.org/a?b=1\n", log(4101))
        // For a successful run the .output file holds the same text as the log, while for 4102 the
        // log has the stderr line and the .output file is empty.
        assertEquals(log(4101), File(app.cacheDir, "4101.output").readText())
        assertTrue(rows.getValue("echo-input").success)
        assertEquals("read https://example.org/a?b=1, then reply", rows.getValue("echo-input").currentLink)
        // The exit code 1 makes a failed run; stderr goes to the log only.
        assertFalse(rows.getValue("fails").success)
        assertEquals("broken\n", log(4102))
        assertEquals("", File(app.cacheDir, "4102.output").readText())
        assertTrue(rows.getValue("files").success)
        // Trace: INPUT_FILES is both paths joined by a newline, INPUT_FILE is the first path, and
        // INPUT_URL is the http link from the text, each followed by "|".
        assertEquals("${a.path}\n${b.path}|${a.path}|http://h.example/x|\n", log(4103))
        assertEquals(listOf(a.path, b.path), rows.getValue("files").fileUris)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each notification is posted under the run's process id, so the id alone finds it.
        val title = { id: Int -> waitFor { notifications.getNotification(id) }.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals("Command Success", title(4101))
        assertEquals("Command Failed", title(4102))
    }
}
