package com.sollevan.autopieapp.data

/**
 * How a command is started. HomeScreen matches these four exhaustively, so adding a constant means
 * adding a pill there.
 */
enum class CommandType {
    SHARE,
    MANUAL,
    FILE_OBSERVER,
    CRON,
}
