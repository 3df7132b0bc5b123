package com.sollevan.autopieapp.data

/**
 * Plain-call form of CommandModel.firstStepOrSelf(); kept in its own file so the two have
 * different JVM classes.
 */
fun firstStepOrSelf(command: CommandModel): CommandModel = command.firstStepOrSelf()
