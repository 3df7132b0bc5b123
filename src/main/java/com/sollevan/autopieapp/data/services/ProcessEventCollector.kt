/*
 * Turns view-model events into changes on ProcessManagerService. Cancel events interrupt shells
 * and remove them from service.shells on the io dispatcher, then report each one as
 * CommandStoppedByUser through service.main. Start, completion and failure events add the process
 * id to the matching id collection on the service. Completion, failure and user stops also dismiss
 * both loading screens for that id.
 */
package com.sollevan.autopieapp.data.services

import com.sollevan.LoadingActivity
import com.sollevan.SmallLoadingActivity
import com.sollevan.autopieapp.domain.ViewModelEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import timber.log.Timber

class ProcessEventCollector(private val service: ProcessManagerService) : FlowCollector<ViewModelEvent> {
    override suspend fun emit(event: ViewModelEvent) {
        if (event is ViewModelEvent.CancelProcess) {
            // The work is launched in a new scope, so emit returns before the shell is
            // interrupted.
            CoroutineScope(service.dispatchers.io).launch {
                Timber.d("Received processId in event: ${event.processId}")
                Timber.d("Shells List: ${service.shells.keys}")

                val shell = service.shells[event.processId]
                // An id with no shell is only logged, and no stop event is sent for it.
                if (shell != null) {
                    shell.interrupt()
                    // The entry is removed after the interrupt, so a later cancel for this id
                    // finds no shell.
                    service.shells.remove(event.processId)
                    Timber.d("Process terminated: ${event.processId}")
                    service.main.dispatchEvent(ViewModelEvent.CommandStoppedByUser(processId = event.processId))
                } else {
                    Timber.d("processId not match")
                }

                Timber.d("Shells List After: ${service.shells.keys}")
            }
        } else if (event is ViewModelEvent.CancelAllProcesses) {
            CoroutineScope(service.dispatchers.io).launch {
                Timber.d("Shells List: ${service.shells.keys}")
                // Every shell present is interrupted, removed and reported as user-stopped, one id
                // at a time.
                service.shells.forEach { (processId, process) ->
                    process.interrupt()
                    service.shells.remove(processId)
                    Timber.d("Process terminated: $processId")
                    service.main.dispatchEvent(ViewModelEvent.CommandStoppedByUser(processId = processId))
                }
                Timber.d("Shells List After: ${service.shells.keys}")
            }
        } else if (event is ViewModelEvent.CommandStarted) {
            try {
                // Builds a new collection with the id added and assigns it back, rather than
                // changing the old one in place.
                service.processIds = service.processIds + event.processId
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else if (event is ViewModelEvent.CommandCompleted) {
            // Both loading screens are dismissed for the id, whichever of the two is showing it.
            LoadingActivity.dismiss(event.processId)
            SmallLoadingActivity.dismiss(event.processId)
            try {
                service.successProcessIds = service.successProcessIds + event.processId
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else if (event is ViewModelEvent.CommandFailed) {
            LoadingActivity.dismiss(event.processId)
            SmallLoadingActivity.dismiss(event.processId)
            try {
                service.failedProcessIds = service.failedProcessIds + event.processId
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else if (event is ViewModelEvent.CommandStoppedByUser) {
            LoadingActivity.dismiss(event.processId)
            SmallLoadingActivity.dismiss(event.processId)
        }
    }
}
