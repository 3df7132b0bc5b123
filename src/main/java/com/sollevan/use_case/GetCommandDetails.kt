/*
 * Looks up one command in the commands config by decoding its entries into CommandModel values
 * keyed by name, then returns a copy with defaults filled in.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.fromJsonObjectEntries
import com.sollevan.autopieapp.domain.ViewModelError
import com.google.gson.Gson

import kotlinx.coroutines.delay

import timber.log.Timber

class GetCommandDetails(
  private val jsonService: JsonService,
  ) {
  suspend operator fun invoke(key: String): CommandModel {
    Timber.tag("ThreadCheck").d("Running on: ${Thread.currentThread().name}")
    // A null config throws CommandConfigUnavailable, and a config without key throws
    // CommandNotFound.
    val commandModel = jsonService.readCommandsConfig()
      .let {
        if (null != it) {
          fromJsonObjectEntries( Gson(), it, CommandModel::class.java).values[key]
        } else {
          throw ViewModelError.CommandConfigUnavailable
        }
      } ?: throw ViewModelError.CommandNotFound
    delay(500)
    // Name is always replaced by key; for example, key "Backup" with a blank id and a null type
    // gives id "Backup" and type SHARE.
    return (commandModel.copy(
      type = commandModel.type ?: CommandType.SHARE,
      id = commandModel.id.ifBlank { key },
      name = key)
    )
  }
}
