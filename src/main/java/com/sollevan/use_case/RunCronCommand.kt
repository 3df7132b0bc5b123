/*
 * Runs a saved command as a scheduled (cron) job and returns a cold Flow that emits one
 * CommandResult when collected. invoke resolves which executable to use and builds a fixed set of
 * named parameters. It then checks the executable's file kind and hands everything to
 * ProcessManagerService.runCommandForShareWithEnv tagged with JobType.CRON. Nothing is kept
 * between calls, so each collection repeats the whole sequence, including drawing a new RAND
 * value.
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
import com.sollevan.utils.toCommandResult
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

class RunCronCommand(private val processManagerService: ProcessManagerService) {
    operator fun invoke(
        item: CommandModel,
        commandExtraInputs: List<CommandExtraInput> = listOf(),
        processId: Int,
    ): Flow<CommandResult> {
        return flow {
        Timber.d("RunCronCommand")

        // check if exec is in package folder
        val execInDir = processManagerService.getAutoPiePackagePath(item.exec)
        val commandWorkingDirectory =
            processManagerService.getCommandWorkingDirectory(item.path)

        val execFile = File(item.exec)

        val execAndCommand: ExecAndCommand
        // Resolution order matters: an absolute exec is used as is. Otherwise the package path
        // wins only if it names an existing regular file, and failing that the bare name is left
        // for the shell. Only the first two cases wrap the command in double quotes, e.g. command
        // run.py becomes "run.py" for an absolute exec but stays run.py for a shell-installed
        // program.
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

        // A cron job has no user input, so INPUT is an empty string and the text passed to the
        // service below is empty too.
        additionalParams.add(
            InputParsedData(
                name = "INPUT",
                value = "",
            )
        )

        // random() over this inclusive range always yields a four-digit value from 1000 to 9999.
        additionalParams.add(
            InputParsedData(
                name = "RAND",
                value = (1000..9999).random().toString(),
            )
        )

        // Both file checks inspect the resolved executable, so an AUTOPIE_PACKAGE exec is examined
        // at its package path, while the Python check looks at the command text instead.
        val isShellScript = Utils.isShellScript(File(executable))
        val isZipOrPython = Utils.isZipFile(File(executable)) || Utils.isPythonScript(item.command)

        Timber.d("Command to run: ${item.exec} ${commandToRun}")

        val commandResult =
            processManagerService.runCommandForShareWithEnv(
                commandInterface = item,
                exec = executable,
                command =  commandToRun,
                commandWorkingDir= commandWorkingDirectory,
                additionalParams,
                commandExtraInputs,
                text = "",
                processId = processId,
                jobType = JobType.CRON,
                isZipOrPython = isZipOrPython,
                isShellScript = isShellScript,
            )

        // Extra input values are joined with " : ", e.g. [a, b] gives "a : b" and an empty list
        // gives an empty string. This string travels with CRON into toCommandResult.
        val extraInputs = commandExtraInputs.map { it.value }.joinToString(" : ")

        emit(commandResult.toCommandResult(JobType.CRON, extraInputs))
            }
    }
}
