package com.sollevan.autopieapp.data

/**
 * What started a run: shared text, shared files, a directory, or a cron schedule.
 */
enum class JobType {
    TEXT,
    FILES,
    DIRECTORY,
    CRON,
}
