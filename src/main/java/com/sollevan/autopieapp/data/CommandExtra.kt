package com.sollevan.autopieapp.data

/**
 * A user-facing parameter of a command, from commands.json. type names the input (text, password,
 * file, folder, flag, boolean, slider, select, multiselect). default may name shell variables
 * ($VAR or ${VAR}) that are read from the running process; shellEnvironmentVariable names a shell
 * variable whose value supplies the options or the value at run time. flags is a bit set of
 * [ExtraFlags].
 */
data class CommandExtra(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val default: String = "",
    val description: String = "",
    val defaultBoolean: Boolean = true,
    val selectableOptions: List<String> = emptyList(),
    val shellEnvironmentVariable: String? = null,
    val required: Boolean = false,
    val min: Float = 0f,
    val max: Float = 100f,
    val steps: Int = 0,
    val flags: Int = 0,
)
