/*
 * Removes one command from the commands config: reads it through JsonService, drops the entry
 * named by commandName, and writes the whole config back as pretty-printed JSON.
 */
package com.sollevan.use_case

import androidx.compose.runtime.MutableState

import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.google.gson.GsonBuilder

import timber.log.Timber

class DeleteCommand(
    private val jsonService: JsonService,
    ) {
  suspend operator fun invoke(
    key: String,
    commandName: MutableState<String>,
    oldCommandName: MutableState<String>,
    type: MutableState<String>
  ) {
    Timber.tag("ThreadCheck").d("Running on: ${Thread.currentThread().name}")
    val commands = (jsonService.readCommandsConfig()
      ?: throw ViewModelError.CommandConfigUnavailable).also {
      // Removal is keyed by commandName.value, not by key.
      it.remove(commandName.value)
    }
    // HTML escaping is off, so characters such as < and = are written literally instead of as
    // escapes.
    jsonService.writeCommandsConfig(GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(commands))
  }
}
