package com.sollevan.autopieapp.data.services

/**
 * Holds what CRON commands need: the commands config. No scheduler runs here; a CRON command is
 * run through RunCronCommand.
 */
class CronService(val jsonService: JsonService)
