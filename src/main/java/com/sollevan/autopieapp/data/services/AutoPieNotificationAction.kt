package com.sollevan.autopieapp.data.services

/**
 * An action offered by a notification that a command asked for: its button label and what it
 * opens (a URL or a file path).
 */
data class AutoPieNotificationAction(
    val label: String,
    val target: String,
)
