/*
 * Defines the Preferences keys stored for each widget and pushes a command run's progress into
 * every placed widget bound to that command. For each widget it reads the state, skips widgets
 * bound to another command, writes status, output and the running flag, then asks Glance to redraw
 * it.
 */
package com.sollevan.autopieapp.widget

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import timber.log.Timber

/**
 * Keys of a CommandWidget's Glance state: the bound command (its id, or its name when it has no
 * id, and its name) and the state of its last run.
 */
object CommandWidgetKeys {
    val COMMAND_REF = stringPreferencesKey("command_ref")
    val COMMAND_NAME = stringPreferencesKey("command_name")
    val STATUS = stringPreferencesKey("status")
    val OUTPUT = stringPreferencesKey("output")
    val RUNNING = booleanPreferencesKey("running")
}

/**
 * Writes a run's state into every placed CommandWidget bound to commandRef (or to commandName)
 * and redraws them. Called by ProcessManagerService.publishWidgetState.
 */
suspend fun updateCommandWidgets(
    context: Context,
    commandRef: String,
    commandName: String,
    output: String,
    status: String,
    running: Boolean,
) {
    val glanceIds = GlanceAppWidgetManager(context).getGlanceIds(CommandWidget::class.java)
    glanceIds.forEach { glanceId ->
        val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
        val boundRef = state[CommandWidgetKeys.COMMAND_REF]
        val boundName = state[CommandWidgetKeys.COMMAND_NAME]
        // A match on either the ref or the name is enough, e.g. a widget whose ref differs but
        // whose name matches is still updated.
        if (boundRef != commandRef && boundName != commandName) return@forEach
        Timber.d("Widget %s: %s %s", glanceId, commandName, status)
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[CommandWidgetKeys.STATUS] = status
            // A run that ends without output keeps the output it published while running.
            if (running || output.isNotEmpty()) prefs[CommandWidgetKeys.OUTPUT] = output
            prefs[CommandWidgetKeys.RUNNING] = running
        }
        // Writing the state does not redraw by itself; update re-renders this one widget with the
        // new values.
        CommandWidget().update(context, glanceId)
    }
}
