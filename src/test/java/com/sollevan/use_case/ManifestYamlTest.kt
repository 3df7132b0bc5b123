/*
 * ManifestYaml.parse reads manifest text into maps, lists, strings and nulls. The first test
 * covers scalars: CRLF line ends, full-line and trailing comments, single quotes doubled inside
 * single quotes, escapes in double quotes, quoted keys, null forms and flow collections. The
 * second covers literal, stripped and folded block scalars, sequences of mappings and nested
 * mappings. Every scalar comes back as a string, so numbers such as the options 1 and 2 stay text.
 */
package com.sollevan.use_case

import org.junit.Assert.assertEquals
import org.junit.Test

/** The manifest reader that catalog details, install and restore rest on. */
class ManifestYamlTest {
    @Test
    fun readsQuotesCommentsAndEmptyValues() {
        // The URL keeps its colons, and "#" inside quotes does not start a comment.
        val yaml = ManifestYaml.parse(
            "# head\r\nid: x.y   # trailing\r\nname: 'it''s # here'\r\n" +
                "summary: \"a \\\" b\" # note\r\nurl: http://h:80/p\r\n\"k:q\": v\r\n" +
                "none:\r\ntilde: ~\r\nempty: {}\r\ntags: [a, 'b, c', \"d\"]\r\n"
        )
        assertEquals("x.y", yaml["id"])
        assertEquals("it's # here", yaml["name"])
        assertEquals("a \" b", yaml["summary"])
        assertEquals("http://h:80/p", yaml["url"])
        assertEquals("v", yaml["k:q"])
        // An empty value and "~" both read as null, while "{}" is an empty map.
        assertEquals(listOf(null, null, emptyMap<String, Any?>()), listOf(yaml["none"], yaml["tilde"], yaml["empty"]))
        assertEquals(listOf("a", "b, c", "d"), yaml["tags"])
    }

    @Test
    fun readsBlockScalarsAndSequencesOfMappings() {
        val yaml = ManifestYaml.parse(
            """
            |command: |
            |  # not a comment
            |  echo "a: b"
            |
            |  echo done
            |
            |script: |-
            |  mkdir x
            |folded: >
            |  one
            |  two
            |
            |  three
            |extras:
            |- id: a
            |  description: |
            |    line1
            |      line2
            |  options: [1, 2]
            |-   id: b
            |install:
            |  dependencies:
            |    pkg:
            |      - ffmpeg
            |      - "jq"   # quoted
            |    pip: []
            """.trimMargin()
        )
        // Worked: "|" keeps every line, blank ones included, and ends with one newline. A "#"
        // inside the block is plain text.
        assertEquals("# not a comment\necho \"a: b\"\n\necho done\n", yaml["command"])
        // "|-" drops the final newline.
        assertEquals("mkdir x", yaml["script"])
        // Worked: ">" joins "one" and "two" with a space, the blank line becomes a newline, and
        // the value ends with one newline.
        assertEquals("one two\nthree\n", yaml["folded"])
        // A block scalar inside a list item keeps indentation beyond its first line. A dash
        // followed by extra spaces still starts a mapping.
        assertEquals(
            listOf(mapOf("id" to "a", "description" to "line1\n  line2\n", "options" to listOf("1", "2")), mapOf("id" to "b")),
            yaml["extras"],
        )
        // Block list items can be quoted and carry trailing comments, and "[]" reads as an empty
        // list.
        assertEquals(mapOf("dependencies" to mapOf("pkg" to listOf("ffmpeg", "jq"), "pip" to emptyList<Any?>())), yaml["install"])
    }
}
