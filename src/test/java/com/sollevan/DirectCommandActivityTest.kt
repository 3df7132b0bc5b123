/*
 * Starts DirectCommandActivity with a commandId extra, runs the foreground service it asks Android
 * to start, and checks the history row, the log file and that the activity finishes. The command
 * "greet" is written to commands.json first, so the activity looks it up from the config.
 */
package com.sollevan

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.ForegroundService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectCommandActivityTest {
    /**
     * Polls up to 300 times, each round idling the main looper for 100 ms and sleeping 100 ms of
     * real time, so it fails after about 30 s. It returns the first non-null value.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    @Test
    fun shortcutRunsTheNamedCommandAndFinishes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIns.linkPrefix(app)
        GlobalContext.get().get<AutoPieConfigPathProvider>().getConfigFile("commands.json")
            .writeText("""{"greet": {"type": "SHARE", "exec": "echo", "command": "hello from shortcut"}}""")
        val intent = Intent(app, DirectCommandActivity::class.java).putExtra("commandId", "greet")
        Robolectric.buildActivity(DirectCommandActivity::class.java, intent).setup().use { controller ->
            // Robolectric records the service start; it is run the way Android would run it.
            val started = waitFor { shadowOf(app).nextStartedService }
            assertEquals(ForegroundService::class.java.name, started.component?.className)
            Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1)
            val dao = GlobalContext.get().get<AppDatabase>().commandHistoryDao()
            // The DAO is queried on the IO dispatcher inside runBlocking. singleOrNull keeps the
            // poll going while no row exists yet.
            val row = waitFor { runBlocking(Dispatchers.IO) { dao.getAllWithName("greet") }.singleOrNull() }
            assertTrue(row.success)
            // The log is named after the run's process id and holds exactly echo's output,
            // including its newline.
            assertEquals("hello from shortcut\n", File(app.cacheDir, "${row.processId}.log").readText())
            // takeIf turns false into null, so waitFor keeps polling until the activity finishes.
            waitFor { controller.get().isFinishing.takeIf { it } }
        }
    }
}
