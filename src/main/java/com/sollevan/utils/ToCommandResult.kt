package com.sollevan.utils

import com.sollevan.autopieapp.data.CommandResult
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.services.ShellRunResult

/**
 * The result a run use case emits. jobKey is shown in notifications: the shared text, the folder
 * or file paths, or the joined extras of a cron run.
 */
fun ShellRunResult.toCommandResult(jobType: JobType, jobKey: String): CommandResult =
    CommandResult(
        success = success,
        partial = partial,
        jobKey = jobKey,
        jobType = jobType,
    )
