/*
 * Turns the raw option text of a selectable extra into a map that keeps entry order. The first
 * character decides between JSON parsing and line or comma splitting.
 */
package com.sollevan.autopieapp.presentation.screens

import com.google.gson.JsonParser

/**
 * Parses options (value to shown label) from a shell value or a configured list. Accepted forms: a
 * JSON object {"value": "label"}, a JSON array ["a", "b"], or entries separated by new lines (or
 * by commas on one line), each "value=label" or just "value". Returns null when JSON text does not
 * parse.
 */
fun toSelectableOptions(raw: String): Map<String, String>? {
    val text = raw.trim()
    // Blank input gives an empty map, not null, so null always means JSON that did not parse.
    if (text.isEmpty()) return emptyMap()
    if (text.startsWith("{") || text.startsWith("[")) {
        return runCatching {
            val element = JsonParser.parseString(text)
            val options = linkedMapOf<String, String>()
            if (element.isJsonObject) {
                // Non-primitive values are kept as JSON text, so {"a": {"b": 1}} maps a to
                // {"b":1}.
                element.asJsonObject.entrySet().forEach { (key, value) ->
                    options[key] = if (value.isJsonPrimitive) value.asString else value.toString()
                }
            } else {
                element.asJsonArray.forEach { item ->
                    val entry = if (item.isJsonPrimitive) item.asString else item.toString()
                    options[entry] = entry
                }
            }
            options
        }.getOrNull()
    }
    // Newlines take priority: "a=A,b" gives {a=A, b=b}, but "x,y\nz" splits only at the newline
    // and keeps "x,y" as one entry.
    val entries = if (text.contains('\n')) text.lines() else text.split(",")
    val options = linkedMapOf<String, String>()
    entries.map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
        val separator = entry.indexOf('=')
        // The index must be above 0, so "=x" has no key part and is kept whole as both value and
        // label.
        if (separator > 0) {
            options[entry.substring(0, separator).trim()] = entry.substring(separator + 1).trim()
        } else {
            options[entry] = entry
        }
    }
    return options
}
