/*
 * Turns commands.json and the downloaded catalog into lists the screens show and search. It also
 * combines history, user tags and a preference into the tag chips. The functions hold no state.
 * The view models call the blocking ones on the IO dispatcher and use the results as they are.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.services.AutoPieCoreService
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.data.services.fromJsonObjectEntries
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.autopieapp.domain.model.matchesSearch
import com.sollevan.use_case.UseCases
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import timber.log.Timber

// How many of the most recently used packages become tag chips.
private const val MOST_USED_PACKAGES_COUNT = 8

/**
 * The commands of commands.json, or null when the config is unavailable. As in GetCommandDetails,
 * a missing type is SHARE, a blank id is the key and the name is always the key.
 */
internal fun readLocalCommands(jsonService: JsonService): List<CommandModel>? {
    val config = jsonService.readCommandsConfig() ?: return null
    // For example, key "x" with an empty stored id gives id "x". The key always replaces the
    // stored name.
    return fromJsonObjectEntries(Gson(), config, CommandModel::class.java).values.map { (key, command) ->
        command.copy(
            type = command.type ?: CommandType.SHARE,
            id = command.id.orEmpty().ifBlank { key },
            name = key,
        )
    }
}

/**
 * The installed catalog commands of commands.json: catalog id to installed version.
 */
internal fun readInstalledCommandVersions(config: JsonObject?): Map<String, String> {
    if (config == null) return emptyMap()
    val versions = LinkedHashMap<String, String>()
    // Entries that aren't objects, or that lack a non-blank id or version, are skipped. When two
    // entries share an id, the later one wins.
    config.entrySet().forEach { (_, value) ->
        val entry = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        val id = entry.get("id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val version = entry.get("version")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        if (id.isNotBlank() && version.isNotBlank()) versions[id] = version
    }
    return versions
}

/**
 * A blank query keeps every command; otherwise name, id, command text, exec, summary,
 * description or a tag must contain it, ignoring case.
 */
@Suppress("USELESS_ELVIS")
internal fun List<CommandModel>.filterByQuery(query: String): List<CommandModel> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return this
    return filter { command ->
        listOf(command.name, command.id, command.command, command.exec, command.summary, command.description)
            .any { (it ?: "").contains(trimmed, ignoreCase = true) } ||
            (command.tags ?: emptyList()).any { it.contains(trimmed, ignoreCase = true) }
    }
}

/**
 * Catalog commands matching [query], from the cached catalog (downloaded again when stale).
 * Throws when the catalog can't be read.
 */
internal suspend fun searchCommandCatalog(useCases: UseCases, query: String): List<CloudCommandModel> {
    // A failed refresh is only logged, so the search falls back to the catalog file already
    // cached.
    if (!AutoPieCoreService.fetchLatestRepositoryJson()) {
        Timber.w("Catalog refresh failed; searching the cached catalog")
    }
    return useCases.getRepoCommandsList(AutoPieCoreService.repositoryJsonFile().absolutePath)
        .filter { it.matchesSearch(query) }
        .distinctBy { it.id }
}

/**
 * Tag chips: the packages of the latest runs (unless automatic tags are hidden), then the user's
 * tags, without duplicates.
 */
internal fun mostUsedPackagesFlow(
    database: AppDatabase,
    appPreferences: AppPreferences,
    useCases: UseCases,
): Flow<List<String>> = combine(
    database.commandHistoryDao().getLatestUsedPackages(MOST_USED_PACKAGES_COUNT),
    useCases.getUserTags(),
    appPreferences.getBool(AppPreferences.HIDE_AUTOMATIC_TAGS, false),
) { packages, userTags, hideAutomaticTags ->
    val automaticTags = if (hideAutomaticTags) emptyList() else packages
    (automaticTags + userTags).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}.catch { e ->
    Timber.e(e)
    // An error in any source ends the flow with one empty list, so the chips disappear instead of
    // the error reaching the screen.
    emit(emptyList())
}
