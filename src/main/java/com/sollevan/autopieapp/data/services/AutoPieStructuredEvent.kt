/*
 * Models the closed set of events: raw output, titled notifications with an optional action,
 * integer progress, or unsupported types.
 */
package com.sollevan.autopieapp.data.services

sealed interface AutoPieStructuredEvent {

    data class Output(val rawValue: String) : AutoPieStructuredEvent

    data class Notification(
        val title: String,
        val body: String,
        val action: AutoPieNotificationAction? = null
    ) : AutoPieStructuredEvent

    data class Progress(val value: Int) : AutoPieStructuredEvent

    /**
     * Keeps the unrecognised type string.
     */
    data class Unsupported(val type: String) : AutoPieStructuredEvent
}
