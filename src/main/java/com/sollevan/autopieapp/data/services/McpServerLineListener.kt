/*
 * Forwards each line the shell emits to debug logging.
 */
package com.sollevan.autopieapp.data.services

import com.sollevan.utils.Shell
import timber.log.Timber

internal class McpServerLineListener : Shell.OnLineListener {
    override fun onLine(line: String) {
        Timber.d(line)
    }
}
