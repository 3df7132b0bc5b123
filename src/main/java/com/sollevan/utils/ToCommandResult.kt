package com.sollevan.utils

import com.sollevan.autopieapp.data.CommandResult
import com.sollevan.autopieapp.data.JobType
import com.sollevan.autopieapp.data.services.ShellRunResult

/**
 * The result a run use case emits. textFilePath becomes the jobKey shown in notifications: the
 * shared text, the folder or file paths, or the joined extras of a cron run.
 */
fun ShellRunResult.toCommandResult(jobType: JobType, textFilePath: String): CommandResult =
    CommandResult(
        success = success,
        partial = partial,
        jobKey = textFilePath,
        jobType = jobType,
    )
