/*
 * Tests BrowserActivity end to end, along with the helpers behind its cookie file and JavaScript
 * bridge. The first test loads a page from a local Python server and copies its Set-Cookie into
 * CookieManager. It then runs a saved SHARE command from the Apps menu, starts the
 * ForegroundService the click requests and reads the command's log. The log must show the page URL
 * as INPUT_TEXT and a Netscape cookie file as INPUT_FILE. The second test checks building and
 * merging cookie lines and decoding JavaScript results.
 */
package com.telbevan.pie

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.ForegroundService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// A page on this machine that sets a cookie; prints its port.
private val PAGE_SERVER = """
import http.server
class H(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        b = b"<html><title>Cookie page</title></html>"
        self.send_response(200)
        self.send_header("Set-Cookie", "session=abc123; Path=/")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)
s = http.server.HTTPServer(("127.0.0.1", 0), H)
print(s.server_port, flush=True)
s.serve_forever()
""".trimIndent()

/** The in-app browser runs a command on the page with its URL and cookies. */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Polls up to 300 times, each time letting Compose settle, running 100 ms of main-looper tasks
    // and sleeping 100 ms, until what returns non-null; otherwise the test fails.
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    // Searches the view tree depth-first for the first WebView.
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test
    fun commandRunOnPageGetsItsUrlAndCookieFile() {
        StandIns.linkPrefix(app)
        // Written before launch so the activity sees two SHARE commands; the first prints the URL
        // and then the cookie file.
        KoinJavaComponent.get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java).getConfigFile("commands.json")
            .apply { parentFile?.mkdirs() }
            .writeText("""{"show page": {"type": "SHARE", "command": "echo \"url=${'$'}INPUT_TEXT\"; cat \"${'$'}INPUT_FILE\""},
                "other": {"type": "SHARE", "command": "true"}}""")
        // Port 0 lets the system pick a free port, which the script prints as its first line.
        val server = ProcessBuilder("python3", "-c", PAGE_SERVER).start()
        try {
            val url = "http://127.0.0.1:${server.inputStream.bufferedReader().readLine().trim()}/page"
            ActivityScenario.launch<BrowserActivity>(Intent(app, BrowserActivity::class.java)).use { scenario ->
                lateinit var webView: WebView
                scenario.onActivity { webView = findWebView(it.window.decorView)!! }
                // Reports the first page load as finished before the URL is entered.
                shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
                compose.onNode(hasSetTextAction()).performTextReplacement(url)
                compose.onNode(hasSetTextAction()).performImeAction()
                // Waits until the entered URL has been handed to the WebView.
                waitFor { shadowOf(webView).lastLoadedUrl }
                // Robolectric's WebView fetches nothing: the test plays its network stack and cookie jar.
                val page = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
                assertTrue("Cookie page" in page.inputStream.readBytes().decodeToString())
                // The cookie is stored under the page's URL, where the expected cookie file shows
                // it is read from.
                CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"))

                compose.onNodeWithContentDescription("Apps").performClick()
                // "other" showing up means the command list has loaded.
                waitFor { compose.onAllNodesWithText("other").fetchSemanticsNodes().firstOrNull() }
                compose.onNodeWithText("show page").performClick()
                // Robolectric only records the started service, so the test builds
                // ForegroundService with that intent and starts it itself.
                val started = waitFor { shadowOf(app).nextStartedService }
                Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1)
                val dao = KoinJavaComponent.get<AppDatabase>(AppDatabase::class.java).commandHistoryDao()
                // The history row gives the process id that names the log file.
                val row = waitFor { runBlocking(Dispatchers.IO) { dao.getAllWithName("show page") }.singleOrNull() }
                // Secure is FALSE since the page is plain http, and expiry is 0.
                assertEquals(
                    "url=$url\n# Netscape HTTP Cookie File\n# Generated by AutoPie BrowserActivity.\n" +
                        "127.0.0.1\tFALSE\t/\tFALSE\t0\tsession\tabc123\n",
                    File(app.cacheDir, "${row.processId}.log").readText()
                )
            }
        } finally {
            // Stops the server even when an assertion fails.
            server.destroy()
        }
    }

    @Test
    fun cookieFileLinesAndBridgeResults() {
        // Host comes from the URL, path is "/", secure follows https and expiry is 0. A value
        // keeps any later '=', and parts without '=' or with an empty name are dropped.
        val entries = netscapeCookieEntries("https://ex.org/a?b=1", "a=1; b=x=y; c; =z")
        assertEquals(listOf("ex.org\tFALSE\t/\tTRUE\t0\ta\t1", "ex.org\tFALSE\t/\tTRUE\t0\tb\tx=y"), entries.map { it.toFileLine() })
        // A string that does not parse as a URL gives no entries.
        assertEquals(emptyList<NetscapeCookieEntry>(), netscapeCookieEntries("not a url", "a=1"))
        // A cookie already in the file is rewritten in place, other lines are kept, new ones appended.
        val other = "other.org\tFALSE\t/\tFALSE\t0\ta\tv"
        // Lines match by host and name: a's old value is replaced in its line, the comment and the
        // other.org line stay, and b is appended.
        assertEquals(
            "# Netscape HTTP Cookie File\nex.org\tFALSE\t/\tTRUE\t0\ta\t1\n# note\n$other\nex.org\tFALSE\t/\tTRUE\t0\tb\tx=y\n",
            mergeNetscapeCookieFile(listOf("# Netscape HTTP Cookie File", "ex.org\tFALSE\t/\tTRUE\t0\ta\told", "# note", other), entries)
        )
        // With nothing to merge, the output is only the two header lines.
        assertEquals("# Netscape HTTP Cookie File\n# Generated by AutoPie BrowserActivity.\n", mergeNetscapeCookieFile(emptyList(), emptyList()))

        // A JSON string becomes the value, and JSON null becomes an empty value.
        assertEquals(BrowserJavascriptResult("hi", emptyMap()), decodeBrowserJavascriptResult("\"hi\""))
        assertEquals("", decodeBrowserJavascriptResult("null").value)
        // A JSON object is read as cookies, with the number 2 turned into the string "2".
        assertEquals(mapOf("sid" to "1", "n" to "2"), decodeBrowserJavascriptResult("""{"sid":"1","n":2}""").cookies)
        // Text that is not valid JSON is kept as the value.
        assertEquals(BrowserJavascriptResult("{broken", emptyMap()), decodeBrowserJavascriptResult("{broken"))
    }
}
