/*
 * Renders a Glance home-screen widget whose state lives in Preferences-backed storage. Each
 * content request first applies any pending command binding, then builds a fresh image loader for
 * the themed content.
 */
package com.sollevan.autopieapp.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition

class CommandWidget : GlanceAppWidget() {
    /**
     * Exact mode makes the content fit each size the launcher reports, not a fixed set of sizes.
     */
    override val sizeMode = SizeMode.Exact
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {

        // Bind any command picked for this widget before its content is provided.
        bindPendingCommandIfNecessary(context = context, glanceId = id)

        val imageLoader = WidgetImageLoader()
        provideContent {
            GlanceTheme {
                CommandWidgetContent(context, imageLoader)
            }
        }
    }
}
