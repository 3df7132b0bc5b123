/*
 * Events MainViewModel passes to its collectors. Process and shell events identify a run by
 * processId, list events ask for a reload, and sheet events open or close sheets, some carrying
 * the command to show. Data classes compare by value, so two CommandStarted(3) are equal, while
 * objects are single shared instances.
 */
package com.sollevan.autopieapp.domain

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.JobType

/**
 * Events on MainViewModel.eventFlow. Not sealed: collectors handle the events they care about and
 * ignore the rest.
 */
abstract class ViewModelEvent {
    // Process lifecycle
    data class CancelProcess(val processId: Int) : ViewModelEvent()
    object CancelAllProcesses : ViewModelEvent()
    data class CommandStarted(val processId: Int) : ViewModelEvent()
    /**
     * Unlike CommandFailed, carries the command itself besides the id and job type.
     */
    data class CommandCompleted(
        val processId: Int,
        val jobType: JobType,
        val partial: Boolean,
        val command: CommandModel,
    ) : ViewModelEvent()
    data class CommandFailed(val processId: Int, val jobType: JobType) : ViewModelEvent()
    data class CommandStoppedByUser(val processId: Int) : ViewModelEvent()

    // Shells kept alive across the stages of a multi-stage command
    data class CreateShell(val processId: Int) : ViewModelEvent()
    data class StopShell(val processId: Int) : ViewModelEvent()

    // Commands list
    object CommandsConfigChanged : ViewModelEvent()
    object RefreshCommandsList : ViewModelEvent()

    // Sheets
    object OpenEditCommandSheet : ViewModelEvent()
    data class OpenCommandDetails(val card: CommandModel) : ViewModelEvent()
    data class OpenCommandHistory(val card: CommandModel) : ViewModelEvent()
    object OpenCloudCommandDetails : ViewModelEvent()
    object OpenCloudPackageDetails : ViewModelEvent()
    object CloseShareSheet : ViewModelEvent()
    object CloseShareReceiverSheet : ViewModelEvent()
}
