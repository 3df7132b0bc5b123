package com.sollevan.autopieapp.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Registers CommandWidget with the launcher (manifest receiver, @xml/command_widget_info). */
class CommandWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CommandWidget()
}
