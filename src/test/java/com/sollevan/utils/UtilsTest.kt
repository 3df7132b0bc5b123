/*
 * Covers helpers in Utils: URL detection and extraction, telling shell, zip and Python scripts
 * apart, spotting commands that wait for the user, cleaning file names, relative times and mapping
 * document URIs to file paths. Each test feeds edge cases and compares exact results. These
 * include trailing punctuation, missing files, names made only of dots and multibyte names.
 */
package com.sollevan.utils

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun urlHelpersTellSchemesAndDropTrailingPunctuation() {
        // The first URL sits in parentheses with a trailing comma, the second ends with a period
        // and the third has an upper-case scheme.
        val text = "see (https://a.org/x?y=1), ftp://f.org/z. and HTTP://B.org"
        assertTrue(text.containsValidUrl() && text.containsValidHttpUrl())
        assertEquals("https://a.org/x?y=1", text.extractFirstUrl())
        // All URLs are joined with single spaces, with closing punctuation stripped.
        assertEquals("https://a.org/x?y=1 ftp://f.org/z HTTP://B.org", text.extractAllUrls())
        // Only http and https are kept, whatever the case of the scheme.
        assertEquals(listOf("https://a.org/x?y=1", "HTTP://B.org"), extractHttpUrls(text))
        assertTrue("get ftp://f.org/z".containsValidUrl())
        assertFalse("get ftp://f.org/z".containsValidHttpUrl())
        // A scheme with no host is not a URL.
        assertFalse("https:// and nothing".containsValidUrl())
        assertNull("plain".extractFirstUrl())
        // No URL gives null for the first URL but an empty string for all of them.
        assertEquals("", "plain".extractAllUrls())
    }

    @Test
    fun scriptKindsAndInteractiveCommands() {
        val file = { name: String, text: String -> File(app.cacheDir, name).apply { writeText(text) } }
        assertTrue(Utils.isShellScript(file("a.sh", "echo")))
        // A file without .sh counts if its shebang names bash; a Python shebang does not, and a
        // missing file is false.
        assertTrue(Utils.isShellScript(file("run", "#!/usr/bin/env bash\necho")))
        assertFalse(Utils.isShellScript(file("tool", "#!/usr/bin/python3\n")))
        assertFalse(Utils.isShellScript(File(app.cacheDir, "missing.sh")))
        val zip = File(app.cacheDir, "app.pyz").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4, 0)) }
        assertTrue(Utils.isZipFile(zip))
        // The zip check reads the file's leading bytes, so a file that only starts with the text
        // PK is rejected.
        assertFalse(Utils.isZipFile(file("PK", "PK")))
        // Works on command text: the script may carry arguments or quotes, and .pyc does not
        // count.
        assertTrue(Utils.isPythonScript("tool.py --x") && Utils.isPythonScript("'app.pyz'"))
        assertFalse(Utils.isPythonScript("notes.pyc"))
        // Prompts, editors, a bare interpreter and select loops count as interactive; running a
        // script, a plain echo and an empty string do not.
        listOf("read -p name x", "vim notes", "/usr/bin/python", "a | select x in 1").forEach {
            assertTrue(it, Utils.isInteractiveCommand(it))
        }
        listOf("python x.py", "echo hi", "").forEach { assertFalse(it, Utils.isInteractiveCommand(it)) }
    }

    @Test
    fun filenamesAndTimes() {
        // Each unsafe character becomes an underscore.
        assertEquals("a_b_c_.txt", Utils.sanitizeAndroidFilename("a/b:c?.txt"))
        // Leading and trailing spaces and dots are trimmed, and a name left empty becomes "_".
        assertEquals("hidden", Utils.sanitizeAndroidFilename(" .hidden. "))
        assertEquals("_", Utils.sanitizeAndroidFilename("..."))
        // é takes two bytes in UTF-8, so 200 of them (400 bytes) are cut to 254 bytes, that is 127
        // characters.
        assertEquals(254, Utils.sanitizeAndroidFilename("é".repeat(200)).toByteArray().size)
        val now = System.currentTimeMillis()
        assertEquals("just now", Utils.timeAgo(now.toString()))
        // Five minutes and 999 ms still reads as 5 minutes, since partial units are dropped.
        assertEquals("5 minutes ago", Utils.timeAgo((now - 5 * 60_000 - 999).toString()))
        assertEquals("1 hour ago", Utils.timeAgo((now - 3_600_000).toString()))
        // Text that is not a millisecond count comes back unchanged.
        assertEquals("not a time", Utils.timeAgo("not a time"))
    }

    @Test
    fun pathsFromUris() {
        val root = Environment.getExternalStorageDirectory().absolutePath
        val tree = { authority: String, id: String -> DocumentsContract.buildTreeDocumentUri(authority, id) }
        val primary = tree("com.android.externalstorage.documents", "primary:Download/x")
        // A primary volume id maps under the external storage root, and the relative form is just
        // the path after the colon.
        assertEquals("$root/Download/x", Utils.getAbsolutePathFromUri(app, primary))
        assertEquals("Download/x", Utils.getRelativePathFromUri(app, primary))
        // Any other volume id maps to /storage/<id>.
        assertEquals("/storage/1234-AB/Music", Utils.getAbsolutePathFromUri(app, tree("com.android.externalstorage.documents", "1234-AB:Music")))
        // A raw: id from the downloads provider already holds the absolute path.
        assertEquals("/sdcard/r.pdf", Utils.getAbsolutePathFromUri(app, tree("com.android.providers.downloads.documents", "raw:/sdcard/r.pdf")))
        assertNull(Utils.getAbsolutePathFromUri(app, Uri.parse("https://a.org/x")))
        val clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.txt")).apply { addItem(ClipData.Item(primary)) }
        // Clip items are mapped in order, and a file URI gives its path directly.
        assertEquals(listOf("/sdcard/a.txt", "$root/Download/x"), Utils.getPathsFromClipData(app, Intent().apply { clipData = clip }))
    }
}
