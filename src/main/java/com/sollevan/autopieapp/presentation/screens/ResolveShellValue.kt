/*
 * Fetches the named shell environment variable of one process from the view model's process
 * manager service.
 */
package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.presentation.viewModels.ShareReceiverViewModel

internal suspend fun resolveShellValue(
    viewModel: ShareReceiverViewModel,
    processId: Int,
    keyName: String
): String? = viewModel.processManagerService.getShellEnvironmentVariable(processId, keyName)
