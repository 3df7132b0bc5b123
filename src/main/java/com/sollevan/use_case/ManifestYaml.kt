/*
 * Parses manifest text into nested maps, lists and strings with a recursive-descent parser over
 * lines. parse normalises line endings and tabs, then one Parser walks a shared index. parseBlock
 * looks at the indent of the next significant line to choose between a sequence and a mapping, and
 * parseMapping and parseSequence take only lines at exactly their own indent. Each of them stops
 * at the first line that does not fit and leaves the index there for its caller. Scalar text
 * passes through stripComment, parseInline and unquote, while block scalars gather the deeper
 * lines below them. Lines that are not understood are skipped instead of failing the parse.
 */
package com.sollevan.use_case

/**
 * Reads the plain YAML subset that catalog manifests use: nested mappings by indentation, block
 * sequences ("- item", "- key: value"), flow sequences ("[a, b]"), plain / 'single' / "double"
 * quoted scalars, literal "|" and folded ">" block scalars (with "-" / "+" chomping) and # comments.
 * Scalars stay strings; mappings become Map<String, Any?> (in file order), sequences List<Any?>.
 * Anchors, tags, flow mappings other than "{}" and multi-document files are not supported.
 */
internal object ManifestYaml {

    fun parse(text: String): Map<String, Any?> {
        // A tab becomes a single space, so it counts as one column of indent; the list is mutable
        // because parseSequence rewrites lines.
        val lines = text.replace("\r\n", "\n").replace('\t', ' ').split('\n').toMutableList()
        val parser = Parser(lines)
        // -1 lets a root at any indent, including 0, start the top-level block.
        val root = parser.parseBlock(-1)
        // A root that is a sequence, or text with no significant lines, gives an empty map.
        @Suppress("UNCHECKED_CAST")
        return root as? Map<String, Any?> ?: emptyMap()
    }

    private class Parser(private val lines: MutableList<String>) {
        private var index = 0

        private fun indentOf(line: String) = line.length - line.trimStart(' ').length

        private fun isSignificant(line: String): Boolean {
            val trimmed = line.trim()
            // Document markers are skipped like blank lines, which is why multi-document files
            // merge instead of splitting.
            return trimmed.isNotEmpty() && !trimmed.startsWith("#") && trimmed != "---" && trimmed != "..."
        }

        // Moves past blank and comment lines; returns the next significant line's index or -1.
        private fun nextSignificant(): Int {
            while (index < lines.size && !isSignificant(lines[index])) index++
            return if (index < lines.size) index else -1
        }

        /**
         * "-1" or "-x" is not an item; only "-" alone or "- " followed by content is.
         */
        private fun isSequenceItem(trimmed: String) = trimmed == "-" || trimmed.startsWith("- ")

        // A block deeper than parentIndent: a sequence or a mapping, or null when there is none.
        fun parseBlock(parentIndent: Int): Any? {
            val at = nextSignificant()
            if (at < 0) return null
            val indent = indentOf(lines[at])
            // A line at or above the parent's indent belongs to an enclosing block; for example,
            // "docs:" followed directly by a sibling key gives docs = null.
            if (indent <= parentIndent) return null
            return if (isSequenceItem(lines[at].trim())) parseSequence(indent) else parseMapping(indent)
        }

        private fun parseMapping(indent: Int): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            while (true) {
                val at = nextSignificant()
                if (at < 0) break
                val line = lines[at]
                val lineIndent = indentOf(line)
                val trimmed = line.trim()
                // A shallower line ends this mapping for the caller, and a deeper stray line ends
                // it as well.
                if (lineIndent != indent || isSequenceItem(trimmed)) break
                val colon = keyColon(trimmed)
                if (colon < 0) {
                    // Not a "key: value" line; skip it rather than fail the whole manifest.
                    index++
                    continue
                }
                // A repeated key overwrites the earlier value but stays at its first position in
                // the LinkedHashMap.
                val key = unquote(trimmed.substring(0, colon).trim())
                val rest = stripComment(trimmed.substring(colon + 1)).trim()
                // The index moves past the key line before the value is parsed, so nested blocks
                // start on the next line.
                index++
                result[key] = when {
                    rest.isEmpty() -> {
                        val next = nextSignificant()
                        // A sequence may sit at the key's own indent.
                        if (next >= 0 && indentOf(lines[next]) == indent && isSequenceItem(lines[next].trim())) {
                            // For example, "tags:" followed by "- a" and "- b" at column 0 gives
                            // tags = [a, b].
                            parseSequence(indent)
                        } else {
                            parseBlock(indent)
                        }
                    }
                    rest.startsWith("|") || rest.startsWith(">") -> parseBlockScalar(rest, indent)
                    else -> parseInline(rest)
                }
            }
            return result
        }

        private fun parseSequence(indent: Int): List<Any?> {
            val result = mutableListOf<Any?>()
            while (true) {
                val at = nextSignificant()
                if (at < 0) break
                val line = lines[at]
                val trimmed = line.trim()
                if (indentOf(line) != indent || !isSequenceItem(trimmed)) break
                val content = trimmed.removePrefix("-").trimStart(' ')
                // A bare "-" takes the nested block below it as its item, or null when there is
                // none.
                if (content.isEmpty()) {
                    index++
                    result.add(parseBlock(indent))
                    continue
                }
                // For example, "  - id: x" has indent 2, trimmed "- id: x" and content "id: x", so
                // contentIndent is 2 + 2 = 4.
                val contentIndent = indent + (trimmed.length - content.length)
                val colon = keyColon(content)
                // Quoted or flow content is a scalar even when it contains ": ".
                if (colon >= 0 && !content.startsWith("[") && !content.startsWith("\"") && !content.startsWith("'")) {
                    // "- key: value": the item is a mapping whose first line starts at the content.
                    lines[at] = " ".repeat(contentIndent) + content
                    // After the rewrite the line reads "    id: x" at indent 4, so following lines
                    // at indent 4, such as "    name: y", join the same mapping.
                    result.add(parseMapping(contentIndent))
                } else {
                    index++
                    val value = stripComment(content).trim()
                    result.add(
                        if (value.startsWith("|") || value.startsWith(">")) parseBlockScalar(value, indent)
                        else parseInline(value)
                    )
                }
            }
            return result
        }

        // Lines deeper than parentIndent (and blank lines between them) form the block's text.
        private fun parseBlockScalar(header: String, parentIndent: Int): String {
            val folded = header.startsWith(">")
            val chomping = when {
                // The indicator is looked for anywhere in the header: "|-" strips the final break,
                // "|+" keeps every trailing break, and a plain "|" keeps one.
                header.contains('-') -> '-'
                header.contains('+') -> '+'
                else -> ' '
            }
            val collected = mutableListOf<String>()
            var blockIndent = -1
            while (index < lines.size) {
                val line = lines[index]
                // Blank lines are kept as "" for now; the ones at the end are counted and removed
                // below.
                if (line.isBlank()) {
                    collected.add("")
                    index++
                    continue
                }
                val lineIndent = indentOf(line)
                if (lineIndent <= parentIndent) break
                // The first non-blank line sets the block's indent, so deeper lines keep their
                // extra spaces once that many columns are cut.
                if (blockIndent < 0) blockIndent = lineIndent
                if (lineIndent < blockIndent) break
                collected.add(line.substring(blockIndent))
                index++
            }
            // Trailing blank lines belong to the chomping, not to the content.
            var trailing = 0
            while (collected.isNotEmpty() && collected.last().isEmpty()) {
                collected.removeAt(collected.size - 1)
                trailing++
            }
            val body = if (folded) fold(collected) else collected.joinToString("\n")
            // A block with only blank lines gives "" under every chomping.
            if (collected.isEmpty()) return ""
            // For "a" and "b" followed by two blank lines: "-" gives "a\nb", clip gives "a\nb\n",
            // and "+" gives "a\nb\n\n\n".
            return when (chomping) {
                '-' -> body
                '+' -> body + "\n".repeat(trailing + 1)
                else -> body + "\n"
            }
        }

        // Folded text: lines join with a space, a blank line becomes a line break, and
        // more-indented lines keep their breaks.
        private fun fold(collected: List<String>): String = buildString {
            // Starting as if after a blank line keeps a space off the front; for example,
            // ["a","b","","c"] folds to "a b\nc".
            var previousBlank = true
            var previousIndented = false
            for (line in collected) {
                val indented = line.startsWith(" ")
                when {
                    line.isEmpty() -> {
                        append('\n')
                        previousBlank = true
                    }
                    previousBlank -> {
                        append(line)
                        previousBlank = false
                    }
                    // A more-indented line, and the line after one, starts on a new line instead
                    // of joining with a space.
                    indented || previousIndented -> {
                        append('\n').append(line)
                    }
                    else -> append(' ').append(line)
                }
                previousIndented = indented && line.isNotEmpty()
            }
        }
    }

    // The index of the colon that ends a key (followed by a space or the line end), outside quotes.
    private fun keyColon(text: String): Int {
        var quote: Char? = null
        for (i in text.indices) {
            val c = text[i]
            if (quote != null) {
                if (c == quote) quote = null
                continue
            }
            when {
                (c == '"' || c == '\'') && i == 0 -> quote = c
                // A "#" at the start or after a space begins a comment, so such a text has no key.
                c == '#' && (i == 0 || text[i - 1] == ' ') -> return -1
                c == ':' && (i == text.length - 1 || text[i + 1] == ' ') -> return i
            }
        }
        return -1
    }

    // Drops a " # comment" that is outside quotes.
    private fun stripComment(text: String): String {
        var quote: Char? = null
        var escaped = false
        for (i in text.indices) {
            val c = text[i]
            if (quote != null) {
                // A backslash in double quotes escapes the next character, so \" does not close.
                if (escaped) escaped = false
                else if (c == '\\' && quote == '"') escaped = true
                else if (c == quote) quote = null
                continue
            }
            // Unlike keyColon, a quote anywhere opens a quoted span; for example, "\"a # b\" # c"
            // keeps "\"a # b\" ".
            if (c == '"' || c == '\'') quote = c
            else if (c == '#' && (i == 0 || text[i - 1] == ' ')) return text.substring(0, i)
        }
        return text
    }

    private fun parseInline(text: String): Any? {
        val value = text.trim()
        return when {
            // Only empty text, "~" and "null" become null; "true" and numbers stay strings, and
            // the readers convert them.
            value.isEmpty() || value == "~" || value == "null" -> null
            value == "{}" -> emptyMap<String, Any?>()
            // Items are parsed recursively, so "[a, [b, c]]" gives a nested list.
            value.startsWith("[") && value.endsWith("]") -> splitFlow(value.substring(1, value.length - 1))
                .map { parseInline(it) }
            else -> unquote(value)
        }
    }

    // Splits "a, 'b, c', d" at commas outside quotes and brackets.
    private fun splitFlow(text: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        // depth tracks nested brackets, so commas inside "[b, c]" do not split the outer list.
        var depth = 0
        for (c in text) {
            if (quote != null) {
                current.append(c)
                if (c == quote) quote = null
                continue
            }
            when (c) {
                '"', '\'' -> { quote = c; current.append(c) }
                '[' -> { depth++; current.append(c) }
                ']' -> { depth--; current.append(c) }
                ',' -> if (depth == 0) {
                    parts.add(current.toString().trim())
                    current.clear()
                } else current.append(c)
                else -> current.append(c)
            }
        }
        if (current.isNotBlank()) parts.add(current.toString().trim())
        // Empty parts are dropped, so "a,,b" gives [a, b] and "[a,]" gives [a].
        return parts.filter { it.isNotEmpty() }
    }

    private fun unquote(text: String): String {
        if (text.length >= 2 && text.startsWith("'") && text.endsWith("'")) {
            // In single quotes the only escape is a doubled quote, so 'it''s' gives it's.
            return text.substring(1, text.length - 1).replace("''", "'")
        }
        if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            val inner = text.substring(1, text.length - 1)
            return buildString {
                var i = 0
                while (i < inner.length) {
                    val c = inner[i]
                    // Any other escaped character stands for itself (\" gives ", \\ gives \), and
                    // a trailing lone backslash is kept.
                    if (c == '\\' && i + 1 < inner.length) {
                        i++
                        append(
                            when (val escaped = inner[i]) {
                                'n' -> '\n'
                                't' -> '\t'
                                'r' -> '\r'
                                '0' -> '\u0000'
                                else -> escaped
                            }
                        )
                    } else {
                        append(c)
                    }
                    i++
                }
            }
        }
        return text
    }
}
