package com.sollevan.autopieapp.data.services

import com.sollevan.autopieapp.data.CommandInterface

internal suspend fun ProcessManagerService.publishRunningState(
    ci: CommandInterface,
    event: AutoPieStructuredEvent,
) {
    // Callers must pass an Output event; any other subtype makes the cast throw.
    publishWidgetState(
        ci,
        (event as AutoPieStructuredEvent.Output).rawValue,
        "running",
        true,
    )
}
