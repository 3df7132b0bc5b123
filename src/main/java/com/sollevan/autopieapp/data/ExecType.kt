package com.sollevan.autopieapp.data

/**
 * Where a command's exec was found: an absolute path, a file in the app package folder, or a
 * program installed in the shell.
 */
enum class ExecType {
    ABSOLUTE_PATH,
    AUTOPIE_PACKAGE,
    SHELL_INSTALLED,
}
