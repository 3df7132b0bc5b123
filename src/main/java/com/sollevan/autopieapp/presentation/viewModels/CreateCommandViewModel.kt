/*
 * Writes new and changed entries into commands.json. create checks the name and adds an entry
 * built by commandConfigEntry. cloneCommand picks a free copy name and carries over the extra keys
 * of the original entry. toggleCommandDebugMode rewrites the command text of one entry. Every
 * write reads the whole config, changes the JsonObject and writes all of it back on the IO
 * dispatcher. create and a toggle that changed something then ask MainViewModel to refresh the
 * lists. create passes its errors to the caller, while the other two report them through
 * MainViewModel.showError.
 */
package com.sollevan.autopieapp.presentation.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.core.DispatcherProvider
import com.sollevan.use_case.localCommandId
import com.sollevan.utils.Utils
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

// Appended to a command's text to run it in debug mode: the shell waits for Enter at the end, so
// the command counts as interactive (Utils.isInteractiveCommand) and its output stays readable.
// The run ends with the exit status of the command's own last line, whatever the read returns.
private const val DEBUG_MODE_LINE = "__autopie_status=\$?; read -r -p 'Press Enter to close ' _; (exit \$__autopie_status)"

/**
 * Creates commands in commands.json: a new one from the create form, a clone of an existing one,
 * and the debug-mode switch of the details sheet.
 */
class CreateCommandViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    val main: MainViewModel by inject()
    private val jsonService: JsonService by inject()
    private val configPathProvider: AutoPieConfigPathProvider by inject()
    private val dispatchers: DispatcherProvider by inject()

    /**
     * Adds [command] under its name; Home and the share sheet then reload. Throws when the name is
     * taken or the config can't be read. Without any commands.json yet, the first command starts it.
     */
    suspend fun create(command: CommandModel) {
        // The trimmed name is used as the key, and commandConfigEntry stores the same trimmed
        // name, so the key and the name field match.
        val name = command.name.trim()
        withContext(dispatchers.io) {
            // A missing file starts an empty config. A file that exists but can't be read throws,
            // so it is never replaced by a file holding only the new command.
            val config = jsonService.readCommandsConfig()
                ?: if (!configPathProvider.getConfigFile(COMMANDS_FILE).exists()) JsonObject()
                else throw ViewModelError.CommandConfigUnavailable
            // This is a plain exception, so the caller gets its message rather than a
            // ViewModelError.
            if (config.has(name)) throw IllegalStateException("A command named $name already exists")
            config.add(name, commandConfigEntry(command, name))
            jsonService.writeCommandsConfigObject(config)
        }
        Timber.d("Created command $name")
        main.emitCommandsRefreshEvents()
    }

    /**
     * Adds a copy of [command] as "<name> (copy)" (numbered when taken), with its own local id. It
     * returns once the copy is written, so a reload after it includes the copy.
     */
    suspend fun cloneCommand(command: CommandModel) {
        try {
            withContext(dispatchers.io) {
                val config = jsonService.requireCommandsConfig()
                // Tries "X (copy)", then "X (copy 2)", "X (copy 3)" and so on. With "X (copy)"
                // taken, the clone becomes "X (copy 2)". The sequence never ends, so first always
                // finds a free key.
                val name = generateSequence(1) { it + 1 }
                    .map { index -> if (index == 1) "${command.name} (copy)" else "${command.name} (copy $index)" }
                    .first { !config.has(it) }
                // If the original entry is an object, it supplies the keys the model doesn't
                // carry, so those are cloned too.
                val original = config.get(command.name)?.takeIf { it.isJsonObject }?.asJsonObject
                // A new local id derived from the copy's name keeps the clone from sharing the
                // original's id.
                config.add(name, commandConfigEntry(command.copy(id = localCommandId(name)), name, original))
                jsonService.writeCommandsConfigObject(config)
                Timber.d("Cloned ${command.name} as $name")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ViewModelError) {
            main.showError(e)
        } catch (e: Exception) {
            Timber.e(e)
            main.showError(ViewModelError.Unknown)
        }
    }

    /**
     * Turns debug mode of [command] on or off by adding or removing the closing read line of its
     * text in commands.json.
     */
    fun toggleCommandDebugMode(command: CommandModel, enabled: Boolean) {
        viewModelScope.launch {
            try {
                val changed = withContext(dispatchers.io) {
                    val config = jsonService.requireCommandsConfig()
                    val entry = config.get(command.name)?.takeIf { it.isJsonObject }?.asJsonObject
                        ?: throw ViewModelError.CommandNotFound
                    val text = entry.get("command")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                    val newText = when {
                        // Enabling is skipped for text that already counts as interactive. Empty
                        // text gets the debug line alone. For example, "ls" becomes "ls", a
                        // newline, then the debug line.
                        enabled && !Utils.isInteractiveCommand(text) ->
                            if (text.isEmpty()) DEBUG_MODE_LINE else text + "\n" + DEBUG_MODE_LINE
                        // Disabling first strips the line from the end together with the newline
                        // before it. Otherwise, any line that equals it after trimming is removed
                        // wherever it is.
                        !enabled && text.endsWith(DEBUG_MODE_LINE) ->
                            text.removeSuffix(DEBUG_MODE_LINE).removeSuffix("\n")
                        !enabled -> text.lines().filter { it.trim() != DEBUG_MODE_LINE }.joinToString("\n")
                        else -> text
                    }
                    // When the text is unchanged, nothing is written and no refresh is sent.
                    if (newText == text) return@withContext false
                    entry.addProperty("command", newText)
                    jsonService.writeCommandsConfigObject(config)
                    true
                }
                if (changed) main.emitCommandsRefreshEvents()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ViewModelError) {
                main.showError(e)
            } catch (e: Exception) {
                Timber.e(e)
                main.showError(ViewModelError.Unknown)
            }
        }
    }

    private companion object {
        const val COMMANDS_FILE = "commands.json"
    }
}
