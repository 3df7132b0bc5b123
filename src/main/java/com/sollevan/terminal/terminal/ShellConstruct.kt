/*
 * Works out which shell compound constructs a multi-line input leaves unclosed. Each entry pairs
 * an opening and a closing keyword, matched as whole words by lazily built regexes. Curly
 * overrides these to match a trailing brace and any brace. constructs() keeps a stack that it
 * updates line by line.
 */
package com.sollevan.terminal.terminal

enum class ShellConstruct(val open: String, val close: String, val prompt: String = open) {
    Backslash("\\", "", ""),
    Curly("{", "}", "") {
        override val begin = """\{(\s+)?$""".toRegex()
        override val end = """\}""".toRegex()
    },
    Select("select", "done"),
    While("while", "done"),
    Until("until", "done"),
    Case("case", "esac"),
    For("for", "done"),
    Else("else", "fi"),
    Elif("elif", "fi"),
    If("if", "fi");

    open val begin by lazy { """\b${open}\b""".toRegex() }

    open val end by lazy { """\b${close}\b""".toRegex() }

    companion object {

        // Returns the constructs still left open after the given input, innermost last.
        fun constructs(input: String): List<ShellConstruct> {
            val list = mutableListOf<ShellConstruct>()
            input.lines().forEach { line0 ->
                if (list.lastOrNull() == Backslash) {
                    list.removeAt(list.lastIndex)
                }
                if (line0.trimEnd().endsWith(Backslash.open, false)) {
                    list.add(Backslash)
                }
                var line = line0
                entries.forEach { construct ->
                    // Close open constructs from the innermost outwards, consuming their closing keyword.
                    list.asReversed().removeAll { it !== Backslash && line.indexOf(it.end).takeIf { i -> i != -1 }?.let { i -> line = line.removeRange(i, i + it.close.length) } != null }
                    if (construct !== Backslash) {
                        // The construct opens only if its begin keyword comes after its first end
                        // keyword. For example, "if x; then y; fi" stays closed, while "fi; if x"
                        // opens If.
                        if (line.indexOf(construct.begin).let { it != -1 && it > line.indexOf(construct.end) }) {
                            if (construct === Elif || construct === Else) {
                                // else and elif replace an open if or elif instead of nesting
                                // under it, so a single fi closes the whole chain.
                                if (list.lastOrNull() === If || list.lastOrNull() === Elif) {
                                    list.removeAt(list.lastIndex)
                                }
                            }
                            list.add(construct)
                        }
                    }
                }
            }
            return list
        }

        /**
         * start() throws IllegalStateException when find() found nothing, and that case maps to
         * -1.
         */
        private fun String.indexOf(regex: Regex) = try {
            regex.toPattern().matcher(this).run {
                find()
                start()
            }
        } catch (e: IllegalStateException) {
            -1
        }

    }
}
