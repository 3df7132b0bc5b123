package com.sollevan.autopieapp.data

/**
 * A local command as stored in commands.json; the JSON key is its name. It is read and written with
 * Gson, so every field has a default (a missing key keeps it) and an explicit null still comes through.
 *
 * A multi-step command lists its steps by commandId. The view model resolves each step into
 * [CommandStep.resolved]; firstStepOrSelf() then yields the first step carrying the remaining ones
 * in [pendingSteps], and nextStepOrNull() walks that list after each partial completion.
 */
data class CommandModel(
    override val id: String = "",
    override val type: CommandType? = null,
    override val name: String = "",
    override val description: String = "",
    override val command: String = "",
    override val exec: String = "",
    override val path: String = "",
    val summary: String = "",
    val version: String = "",
    val tags: List<String> = emptyList(),
    // A null multiStage counts as not multi-stage.
    val multiStage: Boolean? = false,
    val extras: List<CommandExtra>? = null,
    val steps: List<CommandStep> = emptyList(),
    // Steps still to run after this one; set only on a step taken from a chain.
    val pendingSteps: List<CommandModel>? = null,
) : CommandInterface

/**
 * One step of a multi-step command: the id of another command, and that command once resolved.
 */
data class CommandStep(
    val commandId: String = "",
    val resolved: CommandModel? = null,
)
