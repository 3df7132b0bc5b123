/*
 * Runs a saved command on a given text input and returns a cold Flow that emits one CommandResult
 * once collected. invoke resolves the executable with the same three-way order used for cron jobs.
 * It then derives a set of named parameters from the text, checks the executable's file kind and
 * calls ProcessManagerService.runCommandInTermuxShell tagged with JobType.TEXT. Each collection
 * repeats every service call and draws a fresh RAND.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandResult
import com.sollevan.autopieapp.data.ExecAndCommand
import com.sollevan.autopieapp.data.ExecType
import com.sollevan.autopieapp.data.InputParsedData
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.services.ProcessManagerService
import com.sollevan.utils.Utils
import com.sollevan.utils.containsValidHttpUrl
import com.sollevan.utils.containsValidUrl
import com.sollevan.utils.extractAllUrls
import com.sollevan.utils.extractFirstUrl
import com.sollevan.utils.toCommandResult
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

class RunInteractiveCommand(private val processManagerService: ProcessManagerService) {

    operator fun invoke(
        item: CommandModel,
        text: String,
        fileUris: List<String>,
        commandExtraInputs: List<CommandExtraInput> = listOf(),
        processId: Int,
    ): Flow<CommandResult> {
        // The flow builder is cold, so none of the service calls below run until a collector
        // subscribes, and an exception thrown by any of them reaches that collector.
        return flow {
            Timber.d("RunCommandForText")

            // check if exec is in package folder
            val execInDir = processManagerService.getAutoPiePackagePath(item.exec)

            val commandWorkingDirectory =
                processManagerService.getCommandWorkingDirectory(item.path)

            val execFile = File(item.exec)

            val execAndCommand: ExecAndCommand
            // An absolute exec is taken as is. Otherwise the package path is used only if it is an
            // existing regular file, and failing that the bare name is left for the shell. Only
            // the first two cases put the command in double quotes, so a command run.py becomes
            // "run.py" there but stays run.py for a shell-installed program.
            if(execFile.isAbsolute){
                Timber.d("Using package absolute path")
                execAndCommand = ExecAndCommand(ExecType.ABSOLUTE_PATH, item.exec, "\"${item.command}\"")
            }
            else if(File(execInDir).isFile){
                Timber.d("Using autopie package")
                execAndCommand = ExecAndCommand(ExecType.AUTOPIE_PACKAGE, execInDir, "\"${item.command}\"")
            }else{
                Timber.d("Using shell installed program")
                execAndCommand = ExecAndCommand(ExecType.SHELL_INSTALLED, item.exec, item.command)
            }

            val executable = execAndCommand.executable
            val commandToRun = execAndCommand.command
            val useTermuxTee = execAndCommand.type != ExecType.SHELL_INSTALLED

            val additionalParams = mutableListOf<InputParsedData>()

            additionalParams.add(
                InputParsedData(
                    name = "LOADING_ACTIVITY",
                    value = processManagerService.getLoadingActivityComponentName(),
                )
            )

            additionalParams.add(
                InputParsedData(
                    name = "OUTPUT_ACTIVITY",
                    value = processManagerService.getOutputPresentationActivityComponentName(),
                )
            )

            // The raw text is exposed twice, under INPUT and INPUT_TEXT, with identical values.
            additionalParams.add(
                InputParsedData(
                    name = "INPUT",
                    value = text,
                )
            )

            additionalParams.add(
                InputParsedData(
                    name = "INPUT_TEXT",
                    value = text,
                )
            )

            // INPUT_FILE and INPUT_FILES are gated by containsValidUrl, whereas INPUT_URL and
            // INPUT_URLS below use containsValidHttpUrl. When a check fails, the parameter is
            // added with an empty string rather than left out, so all eight names are present in
            // every run.
            additionalParams.add(
                InputParsedData(
                    name = "INPUT_FILE",
                    value = (if (text.containsValidUrl()) text.extractFirstUrl()
                    else "").toString(),
                )
            )

            // Unlike INPUT_FILE, this takes every URL found in the text rather than only the
            // first.
            additionalParams.add(
                InputParsedData(
                    name = "INPUT_FILES",
                    value = (if (text.containsValidUrl()) text.extractAllUrls()
                    else ""),
                )
            )

            additionalParams.add(
                InputParsedData(
                    name = "INPUT_URL",
                    value = (if (text.containsValidHttpUrl()) text.extractFirstUrl()
                    else "").toString(),
                )
            )

            additionalParams.add(
                InputParsedData(
                    name = "INPUT_URLS",
                    value = (if (text.containsValidHttpUrl()) text.extractAllUrls()
                    else ""),
                )
            )

            // random() over this inclusive range always gives a four-digit value from 1000 to
            // 9999.
            additionalParams.add(
                InputParsedData(
                    name = "RAND",
                    value = (1000..9999).random().toString(),
                )
            )

            // The shell and zip checks look at the resolved executable, so a package exec is
            // examined at its package path, while the Python check reads the command text.
            val isShellScript = Utils.isShellScript(File(executable))
            val isZipOrPython = Utils.isZipFile(File(executable)) || Utils.isPythonScript(item.command)
            Timber.d("Command to run: ${item.exec} ${commandToRun}")

            // Unlike the cron path, this passes the real text along with the parameters and goes
            // through runCommandInTermuxShell.
            val commandResult =
                processManagerService.runCommandInTermuxShell(
                    commandInterface = item,
                    exec = executable,
                    command = commandToRun,
                    commandWorkingDir = commandWorkingDirectory,
                    additionalParams,
                    commandExtraInputs,
                    text = text,
                    processId = processId,
                    jobType = JobType.TEXT,
                    isZipOrPython = isZipOrPython,
                    isShellScript = isShellScript
                )

            // Here the input text itself, not the joined extra inputs, is what toCommandResult
            // receives with JobType.TEXT.
            emit(commandResult.toCommandResult(JobType.TEXT, text))
        }
    }
}
