package com.sollevan.autopieapp.data

/**
 * What the second line of a Home command card shows.
 */
enum class HomeCommandPreview {
    SUMMARY,
    COMMAND,
}

/**
 * SUMMARY shows the summary, else the description, else the command text; COMMAND shows the
 * command text. Blank lines are dropped; a command without text lists its step ids.
 */
@Suppress("USELESS_ELVIS")
fun homePreview(card: CommandModel, preview: HomeCommandPreview?): String {
    val commandText = (card.command ?: "")
        .lines()
        .filter { it.isNotBlank() }
        .joinToString("\n")
        .ifBlank { (card.steps ?: emptyList()).joinToString("\n") { it.commandId } }
    return when (preview ?: HomeCommandPreview.SUMMARY) {
        HomeCommandPreview.SUMMARY -> (card.summary ?: "")
            .ifBlank { card.description ?: "" }
            .ifBlank { commandText }
        HomeCommandPreview.COMMAND -> commandText
    }
}
