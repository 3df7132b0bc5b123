/*
 * Turns values into shell text. shellQuote makes any value literal, and toShellExportCommands
 * quotes each value but places each name as given, without checking it against
 * isValidEnvironmentVariableName.
 */
package com.sollevan.autopieapp.data.services

/**
 * Single-quotes a value for the shell. Each ' becomes '\'', so it's becomes 'it'\''s'.
 */
internal fun shellQuote(value: String): String =
    "'${value.replace("'", "'\\''")}'"

/**
 * A letter or underscore first, then letters, digits or underscores: "_A1" passes, while "1A" and
 * "A-B" fail.
 */
private val ENVIRONMENT_VARIABLE_NAME = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

/**
 * POSIX variable names only, because the name is placed unquoted in shell code.
 */
internal fun isValidEnvironmentVariableName(name: String): Boolean =
    ENVIRONMENT_VARIABLE_NAME.matches(name)

/**
 * One `export NAME='value'` line per entry, in map order.
 */
internal fun toShellExportCommands(variables: Map<String, String>): String =
    variables.entries.joinToString("\n") { (name, value) -> "export $name=${shellQuote(value)}" }
