package com.sollevan.autopieapp.data

/**
 * What a runnable command exposes to the services (process runner, widget state). CommandModel is
 * the only implementation.
 */
interface CommandInterface {
    val id: String
    val type: CommandType?
    val name: String
    val description: String
    val command: String
    val exec: String
    val path: String
}
