package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.model.CloudCommandModel

import java.util.Locale

private val KEYWORD_INSTALL_COMMANDS = linkedMapOf(
    "ffmpeg" to "autopie_pkg_install_once ffmpeg",
    "yt-dlp" to "autopie_pip_install_once yt-dlp",
    "imagemagick" to "autopie_pkg_install_once imagemagick",
    "openssh" to "autopie_pkg_install_once openssh",
    "rsync" to "autopie_pkg_install_once rsync",
)

/**
 * Each helper skips a package that is already installed, so the script can be rerun. ${'$'} puts a
 * literal $ in the shell text.
 */
private val KEYWORD_INSTALL_HELPERS = """
    autopie_pkg_install_once() {
        local package="${'$'}1"

        if dpkg -s "${'$'}package" >/dev/null 2>&1; then
            printf '%s\n' "Package already installed: ${'$'}package"
            return
        fi

        pkg install -y "${'$'}package"
    }

    autopie_pip_install_once() {
        local package="${'$'}1"

        if pip show "${'$'}package" >/dev/null 2>&1; then
            printf '%s\n' "Python package already installed: ${'$'}package"
            return
        fi

        pip install "${'$'}package"
    }
""".trimIndent()

/**
 * Case-insensitive substring match, so "ssh" matches the tag "openssh". An empty keyword matches
 * every command.
 */
fun CloudCommandModel.matchesAnyCloudKeyword(keywords: List<String>): Boolean =
    keywords.any { keyword ->
        id.contains(keyword, ignoreCase = true) ||
            name.contains(keyword, ignoreCase = true) ||
            namespace.contains(keyword, ignoreCase = true) ||
            summary.contains(keyword, ignoreCase = true) ||
            tags.any { tag -> tag.contains(keyword, ignoreCase = true) }
    }

/**
 * " FFmpeg " and "ffmpeg" give one install line, and unknown keywords are dropped. Returns "" when
 * no keyword is known.
 */
fun keywordInstallScriptFor(keywords: List<String>): String {
    val installCommands = keywords
        .map { keyword -> keyword.trim().lowercase(Locale.ROOT) }
        .mapNotNull { keyword -> KEYWORD_INSTALL_COMMANDS[keyword] }
        .distinct()

    if (installCommands.isEmpty()) return ""

    return buildString {
        appendLine(KEYWORD_INSTALL_HELPERS)
        appendLine()
        appendLine(installCommands.joinToString("\n"))
    }
}

/**
 * Each ' becomes '\'', so it's becomes 'it'\''s'.
 */
private fun shellQuote(value: String): String =
    "'${value.replace("'", "'\\''")}'"
