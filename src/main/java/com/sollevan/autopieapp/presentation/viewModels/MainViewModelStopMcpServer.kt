/*
 * Marks the MCP server stopped and shows the stopped notification.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.AppNotification

internal fun MainViewModel.stopMcpServerAndNotify() {
    mcpServerActive = false
    showNotification(AppNotification.MCPServerStopped)
}
