/*
 * Runs the helper scripts under stubs/ as child processes: a shell script that links a prefix into
 * the app's filesDir, and a Python server whose URL reaches the app through a system property. The
 * server process, its URL and the property are held in one object, so startServer first stops any
 * earlier server and stopServer clears all three.
 */
package com.sollevan

import android.content.Context
import java.io.File

/** Brings up the stand-ins of stubs/ for the start command and the tests. */
object StandIns {
    /**
     * Walks up from the working directory to the first ancestor holding stubs/link-prefix.sh; if
     * none does, first() throws when the object is first used.
     */
    private val root: File = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "stubs/link-prefix.sh").exists() }
    private var server: Process? = null
    var serverUrl: String? = null
        private set

    /** Links the Termux prefix stand-in to filesDir/usr. */
    fun linkPrefix(context: Context) {
        val process = ProcessBuilder("sh", File(root, "stubs/link-prefix.sh").path, context.filesDir.absolutePath)
            .redirectErrorStream(true).start()
        // Reading all merged output before waitFor keeps the script from blocking on a full pipe.
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "link-prefix.sh failed" }
    }

    /** Starts the catalog / API server stand-in on a free port and points the app's base URLs at it. */
    fun startServer(vararg args: String): String {
        stopServer()
        // Port 0 lets the server take a free port; its first output line must contain "listening
        // on " followed by the URL, and end of stream before that line raises "server did not
        // start".
        val process = ProcessBuilder(listOf("python3", File(root, "stubs/server/server.py").path, "--port", "0") + args)
            .redirectErrorStream(true).start()
        val first = process.inputStream.bufferedReader().readLine() ?: error("server did not start")
        val url = first.substringAfter("listening on ").trim()
        server = process
        serverUrl = url
        System.setProperty("autopie.server.url", url)
        return url
    }

    fun stopServer() {
        server?.destroy()
        server = null
        serverUrl = null
        System.clearProperty("autopie.server.url")
    }
}
