/*
 * Publishes a running widget state built from the raw value of an Output event; any other event
 * type makes the cast throw.
 */
package com.sollevan.autopieapp.data.services

import com.sollevan.autopieapp.data.CommandInterface

internal suspend fun ProcessManagerService.publishRunningState(
    commandInterface: CommandInterface,
    event: AutoPieStructuredEvent,
) {
    publishWidgetState(
        commandInterface,
        (event as AutoPieStructuredEvent.Output).rawValue,
        "running",
        true,
    )
}
