/*
 * Renders a CommandWidget from its Glance Preferences state: the bound name, a status label, an
 * optional image and the output text. The image path comes from the output's JSON "image" field
 * and is loaded asynchronously by WidgetImageLoader, keyed on that source so new output reloads
 * it. The output is shown through a RemoteViews layout, pretty-printed when it parses as JSON.
 * Tapping a bound widget starts DirectCommandActivity with the command name.
 */
package com.sollevan.autopieapp.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sollevan.DirectCommandActivity
import com.sollevan.R

/**
 * The widget body: the bound command's name and the state of its last run (with the structured
 * output, and the image it names under "image"). A tap runs the command the way a launcher
 * shortcut does. A widget with no command says how to bind one.
 */
@Composable
fun CommandWidgetContent(context: Context, imageLoader: WidgetImageLoader) {
    val prefs = currentState<Preferences>()
    val commandName = prefs[CommandWidgetKeys.COMMAND_NAME].orEmpty()
    val status = prefs[CommandWidgetKeys.STATUS].orEmpty()
    val output = prefs[CommandWidgetKeys.OUTPUT].orEmpty()
    val running = prefs[CommandWidgetKeys.RUNNING] ?: false

    // Recomputed only when the output text changes.
    val imageSource = remember(output) { widgetImageSource(output) }
    // Keyed on the source, so the state restarts at null when the source changes and an old image
    // never sits beside new output.
    var image by remember(imageSource) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(imageSource) {
        // A null source gives null without loading, and a failed load also yields null, which
        // hides the image.
        image = imageSource?.let { imageLoader.load(it) }
    }

    var modifier = GlanceModifier
        .fillMaxSize()
        .background(GlanceTheme.colors.widgetBackground)
        .cornerRadius(16.dp)
        .padding(12.dp)
    // Only a bound widget is tappable; an unbound one just shows the hint.
    if (commandName.isNotBlank()) {
        val runIntent = Intent(Intent.ACTION_MAIN).apply {
            setClass(context, DirectCommandActivity::class.java)
            // The name, not COMMAND_REF, goes under commandId.
            putExtra("commandId", commandName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        modifier = modifier.clickable(actionStartActivity(runIntent))
    }

    Column(modifier = modifier) {
        if (commandName.isBlank()) {
            Text(
                text = "No command",
                style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = GlanceTheme.colors.onSurface)
            )
            Text(
                text = "Use ADD WIDGET in a command's details.",
                style = TextStyle(fontSize = 12.sp, color = GlanceTheme.colors.onSurfaceVariant)
            )
        } else {
            Text(
                text = commandName,
                style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = GlanceTheme.colors.onSurface),
                maxLines = 1
            )
            Text(
                text = widgetStatusLabel(status, running),
                style = TextStyle(fontSize = 12.sp, color = GlanceTheme.colors.onSurfaceVariant)
            )
            image?.let { bitmap ->
                Spacer(GlanceModifier.height(6.dp))
                Image(provider = ImageProvider(bitmap), contentDescription = null, modifier = GlanceModifier.fillMaxWidth())
            }
            if (output.isNotBlank()) {
                Spacer(GlanceModifier.height(6.dp))
                // Output goes into a classic RemoteViews layout nested in the Glance tree, with
                // its text set on R.id.command_widget_json_text.
                val views = RemoteViews(context.packageName, R.layout.command_widget_json_output).apply {
                    setTextViewText(R.id.command_widget_json_text, widgetOutputText(output))
                }
                AndroidRemoteViews(views, GlanceModifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Running is checked first, so a widget still marked running shows "Running…" whatever its status
 * says; known statuses match case-insensitively, e.g. "SUCCESS" shows "Done", and any other text
 * is shown as it is.
 */
private fun widgetStatusLabel(status: String, running: Boolean): String = when {
    running -> "Running…"
    status.equals("success", ignoreCase = true) -> "Done"
    status.equals("failed", ignoreCase = true) -> "Failed"
    status.equals("stopped", ignoreCase = true) -> "Stopped"
    status.isBlank() -> "Tap to run"
    else -> status
}

/** JSON output pretty-printed; other text unchanged. */
private fun widgetOutputText(output: String): String = runCatching {
    GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(JsonParser.parseString(output))
}.getOrDefault(output)

/** The "image" field of a JSON object output, if any. */
private fun widgetImageSource(output: String): String? = runCatching {
    // Only a primitive value counts: an array or object under "image", output that is not a JSON
    // object, or a blank string all give null, while {"image":"/sdcard/a.png"} gives that path.
    JsonParser.parseString(output).asJsonObject.get("image")?.takeIf { it.isJsonPrimitive }?.asString
}.getOrNull()?.takeIf { it.isNotBlank() }
