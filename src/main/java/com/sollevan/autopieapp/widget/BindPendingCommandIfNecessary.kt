/*
 * Moves a command left pending by requestPinCommandWidget into a newly placed widget's Glance
 * state. A widget that is already bound returns early. Otherwise the pending ref and name are
 * written with a cleared run state, and the pending preferences are wiped so that only one widget
 * takes them.
 */
package com.sollevan.autopieapp.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import timber.log.Timber

/**
 * A widget that has no command yet takes the one requestPinCommandWidget left pending, once;
 * widgets already bound keep theirs.
 */
suspend fun bindPendingCommandIfNecessary(context: Context, glanceId: GlanceId) {
    val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
    if (!state[CommandWidgetKeys.COMMAND_REF].isNullOrBlank()) return
    val pending = context.getSharedPreferences(PENDING_WIDGET_PREFERENCES, Context.MODE_PRIVATE)
    val widgetRef = pending.getString(PENDING_WIDGET_REF, null) ?: return
    // A pending entry without a name shows the ref as its name.
    val commandName = pending.getString(PENDING_WIDGET_COMMAND_NAME, null) ?: widgetRef
    updateAppWidgetState(context, glanceId) { prefs ->
        prefs[CommandWidgetKeys.COMMAND_REF] = widgetRef
        prefs[CommandWidgetKeys.COMMAND_NAME] = commandName
        prefs[CommandWidgetKeys.STATUS] = ""
        prefs[CommandWidgetKeys.OUTPUT] = ""
        prefs[CommandWidgetKeys.RUNNING] = false
    }
    pending.edit().clear().apply()
    Timber.d("Widget %s bound to %s", glanceId, commandName)
}
