/*
 * Runs a stored command against the contents of one directory and returns its outcomes as a cold
 * Flow of CommandResult. invoke lists the directory once when the flow is collected. It then
 * either runs the command a single time for the whole listing or once per entry. Each run goes
 * through runCommand, which resolves the executable, builds the named variables and hands
 * everything to one of two ProcessManagerService calls. Runs happen one after another, because
 * each emit waits for its runCommand to finish.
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber
import java.io.File
import java.io.IOException

class RunCommandForDirectory(
    private val processManagerService: ProcessManagerService
) {

    /**
     * processId is passed unchanged to every run, so all results from one directory share it.
     */
    suspend operator fun invoke(
        item: CommandModel, inputDir: File, commandExtraInputs: List<CommandExtraInput> = emptyList(),
        processId: Int
    ): Flow<CommandResult> =

        flow {
            Timber.d("runCommandForDirectory")

            // listFiles returns null when the path is not a readable directory. The throw happens
            // inside the flow, so it reaches the collector and not the caller of invoke.
            val entries = inputDir.listFiles() ?: throw IOException("Cannot read input directory: ${inputDir.absolutePath}")
            // This is a plain substring test on the command text, so any mention of INPUT_FILES
            // selects single-run mode.
            if (item.command.contains("INPUT_FILES")) {
                Timber.d("Multiple input files detected; running directory command once")
                // The file argument is the first listed entry, or inputDir itself when the
                // directory is empty. An empty directory therefore still produces exactly one run
                // here.
                emit(
                    runCommand(
                        item,
                        entries,
                        commandExtraInputs,
                        inputDir,
                        processId,
                        entries.firstOrNull() ?: inputDir
                    )
                )
            } else {
                // Every entry gets its own run, including subdirectories, and an empty directory
                // emits nothing. The full entries array is still passed each time, so INPUT_FILES
                // always lists the whole directory.
                for (file in entries) {
                    emit(runCommand(item, entries, commandExtraInputs, inputDir, processId, file))
                }
            }
        }


    private suspend fun runCommand(
        commandModel: CommandModel,
        entries: Array<File>,
        commandExtraInputs: List<CommandExtraInput>,
        inputDir: File,
        processId: Int,
        file: File
    ): CommandResult {

        val packagePath = processManagerService.getAutoPiePackagePath(commandModel.exec)
        val workingDir = processManagerService.getCommandWorkingDirectory(commandModel.path)
        val jobType = JobType.DIRECTORY

        // Precedence is an absolute exec path first, then an existing package file, then exec as
        // given. Only the first two branches wrap the command in double quotes. The ExecType
        // component is discarded.
        val (_, executablePath, command) = when {
            File(commandModel.exec).isAbsolute -> {
                Timber.d("Using package absolute path")
                ExecAndCommand(
                    ExecType.ABSOLUTE_PATH,
                    commandModel.exec,
                    "\"${commandModel.command}\""
                )
            }

            File(packagePath).isFile -> {
                Timber.d("Using autopie package")
                ExecAndCommand(
                    ExecType.AUTOPIE_PACKAGE,
                    packagePath,
                    "\"${commandModel.command}\""
                )
            }

            else -> {
                Timber.d("Using shell installed program")
                ExecAndCommand(
                    ExecType.SHELL_INSTALLED,
                    commandModel.exec,
                    commandModel.command
                )
            }
        }
        val isShell = Utils.isShellScript(File(executablePath))
        // The zip test looks at the resolved executable, while the Python test looks at the
        // command text.
        val isZipOrPython = Utils.isZipFile(File(executablePath)) || Utils.isPythonScript(
            commandModel.command
        )
        // Each entry's path is joined by newlines. For example, "/sdcard/in" holding a.txt and
        // b.jpg gives "/sdcard/in/a.txt\n/sdcard/in/b.jpg".
        val inputTextFileContent = entries.joinToString("\n")

        val environmentVariables: MutableList<InputParsedData> = mutableListOf()
        environmentVariables.add(
            InputParsedData(name = "LOADING_ACTIVITY",value=processManagerService.getLoadingActivityComponentName() ),
         )
        environmentVariables.add(
            InputParsedData(name = "OUTPUT_ACTIVITY",value=processManagerService.getOutputPresentationActivityComponentName() ),
        )
        environmentVariables.add(
            InputParsedData(
                name = "INPUT",
                value = inputDir.absolutePath
            ),
        )
        environmentVariables.add(
            InputParsedData(
                name = "INPUT_FILES",
                value = inputTextFileContent
            ),

            )
        environmentVariables.add(
            InputParsedData(
                name = "INPUT_FILE",
                value = file.absolutePath
            ),
        )
        environmentVariables.add(
            InputParsedData(
                name = "FILENAME",
                value = Utils.sanitizeAndroidFilename(file.name)
            ),

            )
        // For listed entries, DIRECTORY and FILE_PATH both equal inputDir's path. In the
        // empty-directory case they hold inputDir's parent instead.
        environmentVariables.add(
            InputParsedData(
                name = "DIRECTORY",
                value = file.parent ?: ""
            ),
        )
        environmentVariables.add(
            InputParsedData(
                name = "FILENAME_NO_EXT",
                value = Utils.sanitizeAndroidFilename(file.nameWithoutExtension)
            ),

            )
        environmentVariables.add(
            InputParsedData(
                name = "FILE_PATH",
                value = file.parent ?: ""
            ),
        )
        // The extension is the text after the last dot, or empty if there is none.
        // "archive.tar.gz" gives "gz", and FILENAME_NO_EXT gives "archive.tar".
        environmentVariables.add(
            InputParsedData(
                name = "FILE_EXT",
                value = file.extension
            ),

            )
            // A fresh value from 1000 to 9999 inclusive is drawn on each run, so different files
            // can get different or repeated values.
            environmentVariables.add(
                InputParsedData(
                    name = "RAND",
                    value = (1000..9999).random().toString()
                ),

            )

        // A multiStage value of null counts as not multi-stage. Both branches receive identical
        // arguments.
        val result =
            if (Utils.isInteractiveCommand(commandModel.command) && commandModel.multiStage != true) {
                processManagerService.runCommandInTermuxShell(
                    commandInterface = commandModel,
                    exec = executablePath,
                    command = command,
                    commandWorkingDir = workingDir,
                    environmentVariables = environmentVariables,
                    commandExtraInputs = commandExtraInputs,
                    text = inputDir.absolutePath,
                    processId = processId,
                    jobType = jobType,
                    isZipOrPython = isZipOrPython,
                    isShellScript = isShell,
                )
            } else {
                processManagerService.runCommandForShareWithEnv(
                    commandInterface = commandModel,
                    exec = executablePath,
                    command = command,
                    commandWorkingDir = workingDir,
                    environmentVariables = environmentVariables,
                    commandExtraInputs = commandExtraInputs,
                    text = inputDir.absolutePath,
                    processId = processId,
                    jobType = jobType,
                    isZipOrPython = isZipOrPython,
                    isShellScript = isShell,
                )

            }


        // This uses inputDir.path as given, while the calls above pass absolutePath.
        return result.toCommandResult(jobType, jobKey = inputDir.path)
    }

}
