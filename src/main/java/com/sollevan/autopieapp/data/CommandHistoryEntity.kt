package com.sollevan.autopieapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One run of a command. id is the start time in milliseconds as text; command holds the command
 * name. The list columns are stored as JSON by CommandHistoryDao_Impl.
 */
@Entity
data class CommandHistoryEntity(
    @PrimaryKey val id: String,
    val commandModelId: String,
    val command: String,
    val exec: String,
    val commandExtraInputs: List<CommandExtraInput>,
    val success: Boolean,
    val currentLink: String?,
    val fileUris: List<String>?,
    val processId: Int,
)
