/*
 * List-row adapter that renders a ShareCard for the command at index in sortedCommands. It passes
 * the input text, the file list and the sheet state through unchanged, and an index outside
 * sortedCommands throws.
 */
package com.sollevan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import com.sollevan.autopieapp.data.CommandModel

@ExperimentalMaterial3Api
@Composable
fun ShareCardItemContent(
    scope: LazyItemScope,
    index: Int,
    sortedCommands: List<CommandModel>,
    inputText: String,
    inputFiles: List<String>,
    sheetState: SheetState,
) {
    ShareCard(
        card = sortedCommands[index],
        shareText = inputText,
        inputFiles = inputFiles,
        sheetState = sheetState,
    )
}
