/*
 * Decodes an image file for a widget in two passes on the IO dispatcher: the first reads only the
 * dimensions, and the second decodes with a power-of-two sample size. Any exception is logged and
 * becomes null.
 */
package com.sollevan.autopieapp.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Loads an image named in a command's output (a local path or file:// URI) as a Bitmap small
 * enough for a widget's RemoteViews; null when it cannot be read.
 */
class WidgetImageLoader(private val maxSize: Int = 512) {

    suspend fun load(source: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val path = if (source.startsWith("file://")) Uri.parse(source).path else source
            val file = File(path ?: return@runCatching null)
            if (!file.isFile) return@runCatching null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Halve until the larger side fits maxSize.
            var sampleSize = 1
            // E.g. a 3000×2000 image with maxSize 512: 3000, 1500 and 750 exceed 512 but 375 does
            // not, so sampleSize becomes 8.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxSize) sampleSize *= 2
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        }.onFailure { Timber.w(it, "Widget image not loaded: %s", source) }.getOrNull()
    }
}
