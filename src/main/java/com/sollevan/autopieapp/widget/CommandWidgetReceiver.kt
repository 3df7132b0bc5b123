/*
 * Connects the Glance widget to the platform's broadcast receiver and, on each update broadcast,
 * binds any pending command to the listed widgets before Glance renders them.
 */
package com.sollevan.autopieapp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.runBlocking

/** Registers CommandWidget with the launcher (manifest receiver, @xml/command_widget_info). */
class CommandWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CommandWidget()

    // A widget just placed takes its pending command before its first update: Glance reads the
    // state of an update alongside provideGlance, so a binding made there would show only later.
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // onUpdate is not a suspend function, so the receiver thread blocks here until every
        // listed widget's state is written.
        runBlocking {
            appWidgetIds.forEach { bindPendingCommandIfNecessary(context, GlanceAppWidgetManager(context).getGlanceIdBy(it)) }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
