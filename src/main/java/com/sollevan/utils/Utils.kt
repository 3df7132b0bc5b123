/*
 * Static helpers that classify commands and script files, clean file names, turn shared or picked
 * URIs into file system paths, and word timestamps relative to now. They keep no state. Reading
 * files or querying the content resolver can fail, and such failures come back as false or null,
 * not exceptions.
 */
package com.sollevan.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.text.DateFormat
import java.util.Date
import timber.log.Timber

object Utils {

    /**
     * "#!/system/bin/sh" matches through "/sh", and "#!/usr/bin/env bash -e" through " bash"
     * followed by space. "#!/usr/bin/python" does not match.
     */
    private val SHELL_SHEBANG = Regex("""^#!.*[/ ](bash|sh|zsh|dash|ksh|mksh)(\s.*)?$""")
    /**
     * "python3 run.py --x" and "'a.pyz'" match; "cat a.pyc" does not.
     */
    private val PYTHON_SCRIPT = Regex("""\.pyz?(\s|["']|$)""")

    // Programs that wait for a user at a terminal when started this way.
    private val INTERACTIVE_PROGRAMS = setOf("vi", "vim", "nano", "top", "htop", "less", "more", "man", "mc")
    /**
     * A match needs a separator before the word and whitespace after it. "x; read name" matches,
     * "echo ready" does not, and a bare "read" at the end does not either.
     */
    private val INTERACTIVE_BUILTINS = Regex("""(^|[;&|\s(])(read|select)\s""")
    /**
     * These count only when typed with no arguments: "bash" is interactive, "bash run.sh" is not.
     */
    private val BARE_SHELLS = setOf("bash", "sh", "zsh", "python", "python3", "ssh")

    /** A file whose name ends in .sh or whose first line is a shell shebang. */
    @JvmStatic
    fun isShellScript(file: File): Boolean {
        if (!file.isFile) return false
        if (file.extension.equals("sh", ignoreCase = true)) return true
        // A file that can't be read, or is empty, counts as no script.
        val firstLine = try {
            file.bufferedReader().use { it.readLine() }
        } catch (e: Exception) {
            null
        } ?: return false
        return SHELL_SHEBANG.matches(firstLine.trim())
    }

    /** A file that starts with the zip signature PK\x03\x04 (a zip or a python zipapp). */
    @JvmStatic
    fun isZipFile(file: File): Boolean {
        if (!file.isFile) return false
        return try {
            val header = ByteArray(4)
            // read() returns fewer than 4 bytes for a shorter file, which then counts as no zip.
            val read = file.inputStream().use { it.read(header) }
            read == 4 && header[0] == 0x50.toByte() && header[1] == 0x4B.toByte() &&
                header[2] == 0x03.toByte() && header[3] == 0x04.toByte()
        } catch (e: Exception) {
            false
        }
    }

    /** The command names a .py or .pyz file. */
    @JvmStatic
    fun isPythonScript(command: String): Boolean = PYTHON_SCRIPT.containsMatchIn(command)

    /**
     * The command waits for terminal input: it reads with read/select, starts a full-screen
     * program, or is a bare shell or interpreter.
     */
    @JvmStatic
    fun isInteractiveCommand(command: String): Boolean {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return false
        if (INTERACTIVE_BUILTINS.containsMatchIn(trimmed)) return true
        val words = trimmed.split(Regex("\\s+"))
        // Only the last path segment of the first word counts, so "/usr/bin/vim a.txt" is vim.
        val program = words.first().substringAfterLast('/')
        if (program in INTERACTIVE_PROGRAMS) return true
        return words.size == 1 && program in BARE_SHELLS
    }

    /**
     * Replaces characters that Android file systems reject (control characters and "*\/:<>?\|)
     * with _, and trims spaces and dots at the ends.
     */
    @JvmStatic
    fun sanitizeAndroidFilename(name: String): String {
        // Example: "a:b?.txt " becomes "a_b_.txt " and is then trimmed to "a_b_.txt". A name like
        // "..." trims to empty and becomes "_".
        val replaced = name.map { c ->
            if (c.code < 0x20 || c == 0x7f.toChar() || c in "\"*/:<>?\\|") '_' else c
        }.joinToString("")
        val trimmed = replaced.trim { it == ' ' || it == '.' }
        // At most 255 bytes in UTF-8.
        var truncated = trimmed.ifEmpty { "_" }
        // Drops one character at a time until the UTF-8 form fits. "é" takes 2 bytes, so such
        // names keep fewer characters.
        while (truncated.toByteArray(Charsets.UTF_8).size > 255) truncated = truncated.dropLast(1)
        return truncated
    }

    /** Paths of the URIs in the intent's ClipData (shares that came as EXTRA_STREAM). */
    @JvmStatic
    fun getPathsFromClipData(context: Context, intent: Intent): List<String> {
        // An intent without ClipData gives an empty list.
        val clipData = intent.clipData ?: return emptyList()
        val paths = mutableListOf<String>()
        for (i in 0 until clipData.itemCount) {
            val uri = clipData.getItemAt(i).uri ?: continue
            // When no file path can be found, the URI's own path component is used instead.
            val path = getAbsolutePathFromUri(context, uri) ?: uri.path
            if (path != null) paths.add(path) else Timber.w("ClipData URI without a path: $uri")
        }
        return paths
    }

    /**
     * The path of a file or document URI below the shared storage root, e.g. "Download/a.txt";
     * null when it can't be told.
     */
    @JvmStatic
    fun getRelativePathFromUri(context: Context, uri: Uri): String? {
        val absolute = getAbsolutePathFromUri(context, uri) ?: return null
        val root = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/')
        // A path outside the shared storage root, such as "/data/x", comes back unchanged, still
        // absolute.
        return if (absolute.startsWith("$root/")) absolute.removePrefix("$root/") else absolute
    }

    /**
     * The file system path behind a URI: file:// URIs, external-storage documents and trees
     * ("primary:Download/a.txt"), raw: document ids, and media rows with a _data column. Null when
     * the URI names no reachable file.
     */
    @JvmStatic
    fun getAbsolutePathFromUri(context: Context, uri: Uri): String? {
        try {
            // A URI without a scheme is taken as a plain path.
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
            val documentId = when {
                DocumentsContract.isDocumentUri(context, uri) -> DocumentsContract.getDocumentId(uri)
                DocumentsContract.isTreeUri(uri) -> DocumentsContract.getTreeDocumentId(uri)
                else -> null
            }
            if (documentId != null) {
                // A "raw:" document id carries the file path itself.
                if (documentId.startsWith("raw:")) return documentId.removePrefix("raw:")
                if (uri.authority == "com.android.externalstorage.documents") {
                    // "primary:Download/a.txt" maps to the external storage directory plus
                    // "/Download/a.txt"; "SD:Music" maps to "/storage/SD/Music". An id with
                    // nothing after the colon maps to the volume root.
                    val volume = documentId.substringBefore(':')
                    val relative = documentId.substringAfter(':', "")
                    val root = if (volume.equals("primary", ignoreCase = true)) {
                        Environment.getExternalStorageDirectory().absolutePath
                    } else {
                        "/storage/$volume"
                    }
                    return if (relative.isEmpty()) root else "$root/$relative"
                }
            }
            // For any other content URI, the _data column is queried. When the provider has no
            // such column or no row, the result is null.
            @Suppress("DEPRECATION")
            val column = MediaStore.MediaColumns.DATA
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
            }
        } catch (e: Exception) {
            Timber.w(e, "Cannot resolve $uri")
        }
        return null
    }

    /**
     * How long ago a millisecond timestamp (given as text) was: "just now", "5 minutes ago",
     * "3 hours ago", "2 days ago", else the date. Text that is no number is returned as it is.
     */
    @JvmStatic
    fun timeAgo(timestamp: String): String {
        val time = timestamp.trim().toLongOrNull() ?: return timestamp
        // Integer division rounds down: 150 seconds gives "2 minutes ago", and 3600 gives "1 hour
        // ago". A timestamp in the future gives negative seconds, and so "just now". From 7 days
        // on, the date is shown in the locale's medium format.
        val seconds = (System.currentTimeMillis() - time) / 1000
        fun plural(value: Long, unit: String) = "$value $unit${if (value == 1L) "" else "s"} ago"
        return when {
            seconds < 60 -> "just now"
            seconds < 3600 -> plural(seconds / 60, "minute")
            seconds < 86_400 -> plural(seconds / 3600, "hour")
            seconds < 7 * 86_400 -> plural(seconds / 86_400, "day")
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))
        }
    }
}
