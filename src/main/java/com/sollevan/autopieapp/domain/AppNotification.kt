/*
 * Fixed user messages as singleton objects, each carrying its text in message.
 */
package com.sollevan.autopieapp.domain

/**
 * Short messages MainViewModel.showNotification shows to the user.
 */
sealed class AppNotification(val message: String) {
    object ShowCloseSheetInfo : AppNotification("Use the close button to dismiss the sheet")
    object CommandDeleted : AppNotification("Command deleted")
    object MCPServerStopped : AppNotification("MCP server stopped")
}
