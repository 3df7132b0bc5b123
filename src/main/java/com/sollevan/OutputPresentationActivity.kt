package com.sollevan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sollevan.ui.theme.AutoPieTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * "Pretty output" of a run: the items of its .output file, text or images, in a list.
 * Started by the history sheet (fileIntent) or by a script ($OUTPUT_ACTIVITY) with the same extras,
 * or with the file as the intent's data.
 */
class OutputPresentationActivity : ComponentActivity() {

    companion object {
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_COMMAND_NAME = "commandName"

        fun fileIntent(context: Context, file: File, name: String): Intent =
            Intent(context, OutputPresentationActivity::class.java).apply {
                putExtra(EXTRA_FILE_PATH, file.absolutePath)
                putExtra(EXTRA_COMMAND_NAME, name)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: intent.data?.path
        val commandName = intent.getStringExtra(EXTRA_COMMAND_NAME) ?: "Output"
        Timber.d("Presenting output of $commandName from $filePath")
        setContent {
            AutoPieTheme {
                OutputPresentationScreen(filePath, commandName, onClose = { finish() })
            }
        }
    }
}

/** One entry of the presented output. */
internal sealed interface OutputItem {
    data class TextItem(val text: String) : OutputItem
    data class ImageItem(val source: String) : OutputItem
}

private val IMAGE_EXTENSIONS = listOf(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp")

private fun toOutputItem(value: String): OutputItem {
    val trimmed = value.trim()
    val lower = trimmed.lowercase()
    val isImage = lower.startsWith("data:image/") ||
        IMAGE_EXTENSIONS.any { lower.substringBefore('?').endsWith(it) }
    return if (isImage) OutputItem.ImageItem(trimmed) else OutputItem.TextItem(value)
}

/**
 * A JSON array gives one item per element (strings may be image paths or URLs, other values are
 * shown as pretty JSON); a JSON object is one pretty item; any other text gives one item per
 * non-blank line.
 */
internal fun parseOutputItems(raw: String): List<OutputItem> {
    val text = raw.trim()
    if (text.isEmpty()) return emptyList()
    val json: JsonElement? = if (text.startsWith("[") || text.startsWith("{")) {
        try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            null
        }
    } else null
    val gson = GsonBuilder().setPrettyPrinting().create()
    return when {
        json is JsonArray -> json.map { element ->
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) toOutputItem(element.asString)
            else OutputItem.TextItem(gson.toJson(element))
        }
        json != null && json.isJsonObject -> listOf(OutputItem.TextItem(gson.toJson(json)))
        else -> text.lines().filter { it.isNotBlank() }.map { toOutputItem(it) }
    }
}

@Composable
private fun OutputPresentationScreen(filePath: String?, commandName: String, onClose: () -> Unit) {
    // null while loading; a missing file shows the empty list.
    val items by produceState<List<OutputItem>?>(initialValue = null, filePath) {
        value = withContext(Dispatchers.IO) {
            val file = filePath?.let { File(it) }
            if (file != null && file.isFile) parseOutputItems(file.readText()) else emptyList()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(15.dp)) {
            Text(
                text = commandName,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 10.dp)
            )
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val loaded = items
                if (loaded != null && loaded.isEmpty()) {
                    item(content = ComposableSingletonsOutputPresentationActivity.emptyListLabel)
                }
                if (loaded != null) {
                    items(loaded) { item -> OutputItemView(item) }
                }
            }
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                content = ComposableSingletonsOutputPresentationActivity.closeButtonLabel
            )
        }
    }
}

@Composable
private fun OutputItemView(item: OutputItem) {
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp))
    when (item) {
        is OutputItem.TextItem -> SelectionContainer(modifier = modifier.padding(12.dp)) {
            Text(text = item.text, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
        }
        is OutputItem.ImageItem -> SubcomposeAsyncImage(
            // Local paths load as files; other sources (URLs, data: URIs) are handed to coil as is.
            model = if (item.source.startsWith("/")) File(item.source) else item.source,
            contentDescription = item.source,
            modifier = modifier,
            contentScale = ContentScale.FillWidth,
            loading = ComposableSingletonsOutputPresentationActivity.asyncImageLoadingIndicator
        )
    }
}
