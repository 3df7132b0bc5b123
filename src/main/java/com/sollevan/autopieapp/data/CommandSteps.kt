package com.sollevan.autopieapp.data

/**
 * The step to run for this command: its first resolved step, carrying the remaining steps in
 * pendingSteps, or the command itself when it has no resolved steps. A step is multi-stage when
 * it or its command says so, since all steps share one shell.
 */
@Suppress("USELESS_ELVIS")
fun CommandModel.firstStepOrSelf(): CommandModel {
    val chain = (steps ?: emptyList()).mapNotNull { it?.resolved }
    if (chain.isEmpty()) return this
    val multiStage = multiStage == true
    val resolvedChain = chain.map {
        it.copy(
            multiStage = it.multiStage == true || multiStage,
            steps = emptyList(),
            pendingSteps = null,
        )
    }
    return resolvedChain.first().copy(pendingSteps = resolvedChain.drop(1))
}

/**
 * The step after this one, carrying the steps after it, or null at the end of the chain.
 */
fun CommandModel.nextStepOrNull(): CommandModel? {
    val pending = pendingSteps ?: return null
    val next = pending.firstOrNull() ?: return null
    return next.copy(pendingSteps = pending.drop(1))
}

fun hasNextStep(command: CommandModel): Boolean = command.firstStepOrSelf().nextStepOrNull() != null

/**
 * Resolves each step's commandId with lookup (e.g. the commands of commands.json by id or name).
 * Steps that cannot be found stay unresolved and are skipped by firstStepOrSelf.
 */
@Suppress("USELESS_ELVIS")
fun CommandModel.withResolvedSteps(lookup: (String) -> CommandModel?): CommandModel {
    val current = steps ?: return this
    if (current.isEmpty()) return this
    return copy(steps = current.map { step -> step.copy(resolved = step.resolved ?: lookup(step.commandId)) })
}

/**
 * True when at least one extra is not an internal config extra.
 */
@Suppress("SENSELESS_COMPARISON")
fun CommandModel.hasUserFacingExtras(): Boolean =
    extras?.any { it != null && !hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG) } ?: false

/**
 * True when a required, user-facing extra has no default. Boolean, flag and slider extras always
 * have a value of their own.
 */
@Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
fun CommandModel.hasUnsetRequiredExtras(): Boolean =
    extras?.any {
        it != null && it.required &&
            !hasFlag(it.flags, ExtraFlags.INTERNAL_CONFIG) &&
            (it.type ?: "").lowercase() !in VALUED_EXTRA_TYPES &&
            it.default.isNullOrBlank()
    } ?: false

private val VALUED_EXTRA_TYPES = setOf("boolean", "flag", "slider")
