/*
 * Drives the edit sheet. getCommand loads one entry through GetCommandDetails and fills the name
 * and type states. saveCommand rebuilds the config around the edited entry. deleteCommand passes
 * those states to DeleteCommand. The three MutableStates are shared with DeleteCommand:
 * deleteCommand sets commandName itself, and the other two hold whatever the last getCommand or
 * saveCommand put there. JsonService comes in through the constructor; the other dependencies come
 * through Koin.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.DeleteCommand
import com.sollevan.use_case.GetCommandDetails
import com.google.gson.JsonObject
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The edit sheet of the command named by MainViewModel.currentCommandKey: load, save, delete.
 */
class EditCommandViewModel(
    application: Application,
    private val jsonService: JsonService,
) : AndroidViewModel(application), KoinComponent {

    val main: MainViewModel by inject()
    private val dispatchers: DispatcherProvider by inject()

    // The command being edited, as DeleteCommand takes it: its name, its name when loaded, its type.
    val commandName: MutableState<String> = mutableStateOf("")
    val oldCommandName: MutableState<String> = mutableStateOf("")
    val type: MutableState<String> = mutableStateOf(CommandType.SHARE.name)

    /**
     * The command stored under [key]; throws CommandConfigUnavailable or CommandNotFound.
     */
    suspend fun getCommand(key: String): CommandModel {
        val command = withContext(dispatchers.io) { GetCommandDetails(jsonService)(key) }
        commandName.value = command.name
        oldCommandName.value = command.name
        // A stored command without a type counts as SHARE, as in readLocalCommands.
        type.value = (command.type ?: CommandType.SHARE).name
        return command
    }

    /**
     * Replaces the entry [oldName] by [command] under command.name, in the same place of the
     * config; keys the form doesn't know are kept. Home and the share sheet then reload. Throws
     * when the config can't be read or the new name belongs to another command.
     */
    suspend fun saveCommand(oldName: String, command: CommandModel) {
        val name = command.name.trim()
        withContext(dispatchers.io) {
            val config = jsonService.requireCommandsConfig()
            // Keeping the same name is always allowed. Renaming onto another existing key throws.
            if (name != oldName && config.has(name)) {
                throw IllegalStateException("A command named $name already exists")
            }
            val previous = config.get(oldName)?.takeIf { it.isJsonObject }?.asJsonObject
            val entry = commandConfigEntry(command, name, previous)
            // Copying entry by entry into a new object puts the edited entry where the old key
            // was. Adding a new key to the existing object would put it at the end instead.
            val updated = JsonObject()
            config.entrySet().forEach { (key, value) ->
                if (key == oldName) updated.add(name, entry) else updated.add(key, value)
            }
            // If oldName is not in the config, the entry is appended, so the save still lands.
            if (!updated.has(name)) updated.add(name, entry)
            jsonService.writeCommandsConfigObject(updated)
        }
        commandName.value = name
        oldCommandName.value = name
        Timber.d("Saved command $oldName as $name")
        main.emitCommandsRefreshEvents()
    }

    /**
     * Removes the command named [commandName] from commands.json; throws CommandConfigUnavailable.
     */
    suspend fun deleteCommand(commandName: String) {
        // Set before the call because DeleteCommand reads this state, not only the plain name.
        this.commandName.value = commandName
        withContext(dispatchers.io) {
            DeleteCommand(jsonService)(commandName, this@EditCommandViewModel.commandName, oldCommandName, type)
        }
        Timber.d("Deleted command $commandName")
    }
}
