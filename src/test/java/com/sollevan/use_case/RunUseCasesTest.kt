/*
 * Runs the directory and cron use cases against the process manager from Koin, after
 * StandIns.linkPrefix prepares the prefix before each test. Each run writes its output to
 * cacheDir/<processId>.log, so distinct process ids keep the runs apart. The directory test
 * compares one run per file with a single run when the command names INPUT_FILES. The cron test
 * runs an absolute script with an extra input and checks the start and completion events on the
 * main event flow.
 */
package com.sollevan.use_case

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.autopieapp.domain.ViewModelEvent
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunUseCasesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var pms: ProcessManagerService

    @Before
    fun prefix() {
        StandIns.linkPrefix(app)
        pms = GlobalContext.get().get()
    }

    /**
     * Reads the log after the run has finished; a log that was never written makes readLines
     * throw.
     */
    private fun log(processId: Int) = File(app.cacheDir, "$processId.log").readLines()

    @Test
    fun directoryRunsOncePerFileOrOnceForInputFiles() {
        val dir = File(app.cacheDir, "in").apply { mkdirs() }
        File(dir, "a.txt").writeText("1")
        File(dir, "b b.md").writeText("2")
        // The command is quoted so each run prints one line, and "b b.md" checks that a name with
        // a space stays one value.
        val each = CommandModel(name = "each", exec = "echo", command = "\"file=\$FILENAME_NO_EXT ext=\$FILE_EXT\"")
        // The use case returns a Flow of results, collected here to completion.
        val results = runBlocking { RunCommandForDirectory(pms)(each, dir, processId = 4201).toList() }
        assertEquals(2, results.size)
        assertTrue(results.all { it.success && it.jobType == JobType.DIRECTORY && it.jobKey == dir.path })
        // Sorted because the test does not rely on the order in which files are visited.
        assertEquals(listOf("file=a ext=txt", "file=b b ext=md"), log(4201).sorted())

        // A command that names INPUT_FILES gets the whole listing in one run.
        val all = CommandModel(name = "all", exec = "printf", command = "'%s\\n' \"\$INPUT_FILES\"")
        assertEquals(1, runBlocking { RunCommandForDirectory(pms)(all, dir, processId = 4202).toList() }.size)
        // INPUT_FILES holds paths, so only the file names are compared.
        assertEquals(listOf("a.txt", "b b.md"), log(4202).map { File(it).name }.sorted())

        // A missing directory fails with IOException once the flow is collected.
        assertThrows(IOException::class.java) {
            runBlocking { RunCommandForDirectory(pms)(each, File(dir, "missing"), processId = 4203).toList() }
        }
    }

    @Test
    fun cronRunsAnAbsoluteScriptWithExtrasAndSendsEvents() {
        val script = File(app.filesDir, "job.sh").apply { writeText("#!/bin/sh\necho \"arg=\$1 who=\$WHO rand=\$RAND\"\n") }
        val cron = CommandModel(name = "cron", type = CommandType.CRON, exec = script.absolutePath, command = "tick")
        val events = CopyOnWriteArrayList<ViewModelEvent>()
        // UNDISPATCHED starts collecting before launch returns, so CommandStarted is not emitted
        // before anyone listens.
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            pms.main.eventFlow.collect { events.add(it) }
        }
        val extras = listOf(CommandExtraInput(key = "WHO", value = "me", originalValue = "me"))
        // The extra reaches the script as the environment variable WHO, and its value "me" also
        // becomes the job key.
        val result = runBlocking { RunCronCommand(pms)(cron, extras, 4301).single() }
        assertTrue(result.success)
        assertEquals(JobType.CRON, result.jobType)
        assertEquals("me", result.jobKey)
        // The command text arrives as the script's first argument, and RAND is expected to be four
        // digits.
        assertTrue(log(4301).single().matches(Regex("arg=tick who=me rand=\\d{4}")))
        // Events arrive on another thread, so this waits up to about five seconds for two of them.
        repeat(50) { if (events.size < 2) Thread.sleep(100) }
        collector.cancel()
        assertTrue(ViewModelEvent.CommandStarted(4301) in events)
        assertTrue(events.any { it is ViewModelEvent.CommandCompleted && it.processId == 4301 && it.jobType == JobType.CRON })
    }
}
