/*
 * Appends three variables derived from shared text to the list, in the order INPUT_TEXT,
 * INPUT_URL, INPUT_URLS.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.InputParsedData
import com.sollevan.utils.extractHttpUrls

internal fun MutableList<InputParsedData>.addSharedTextInput(inputText: String?) {
    // Null text becomes empty, so all three entries are always added. With no URLs found, both URL
    // values are empty.
    val safeInput = inputText ?: ""
    val extractedUrls = extractHttpUrls(safeInput)
    add(
        InputParsedData(
            name = "INPUT_TEXT",
            value = safeInput
        )
    )
    add(
        InputParsedData(
            name = "INPUT_URL",
            value = extractedUrls.firstOrNull() ?: ""
        )
    )
    // All found URLs are joined with single spaces, while INPUT_URL keeps only the first.
    add(
        InputParsedData(
            name = "INPUT_URLS",
            value = extractedUrls.joinToString(" ")
        )
    )
}
