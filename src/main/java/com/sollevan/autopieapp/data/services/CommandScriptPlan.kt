/*
 * Holds a full command, its shell script and an optional Python script.
 */
package com.sollevan.autopieapp.data.services

internal data class CommandScriptPlan(
    val fullCommand: String,
    val shellScript: String,
    val pythonScript: String? = null
)
