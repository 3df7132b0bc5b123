/*
 * Stores the command to bind in private shared preferences, then asks the launcher to pin a
 * CommandWidget. The pending entry is written first, so it is already there when the placed
 * widget's receiver looks for it. A pin failure is logged and leaves the entry for the next widget
 * added.
 */
package com.sollevan.autopieapp.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import timber.log.Timber

internal const val PENDING_WIDGET_PREFERENCES = "command_widget_pending"
internal const val PENDING_WIDGET_REF = "widget_ref"
internal const val PENDING_WIDGET_COMMAND_NAME = "command_name"

/**
 * Remembers the command for the next CommandWidget placed (bindPendingCommandIfNecessary moves it
 * into that widget's state), then asks the launcher to pin one. Launchers that cannot pin leave
 * the binding for a widget added from the widget picker.
 */
suspend fun requestPinCommandWidget(
    context: Context,
    widgetRef: String,
    commandName: String,
) {
    context.getSharedPreferences(PENDING_WIDGET_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(PENDING_WIDGET_REF, widgetRef)
        .putString(PENDING_WIDGET_COMMAND_NAME, commandName)
        .apply()
    try {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Thanks to &&, requestPinAppWidget is called only when pinning is supported; otherwise
        // requested stays false.
        val requested = appWidgetManager.isRequestPinAppWidgetSupported &&
            appWidgetManager.requestPinAppWidget(ComponentName(context, CommandWidgetReceiver::class.java), null, null)
        Timber.d("Pin widget for %s requested: %s", commandName, requested)
    } catch (e: Exception) {
        Timber.e(e)
    }
}
