/*
 * Helpers for restoring a commands.json backup. restoredRecipeIds sorts the entries into catalog
 * recipe ids and other commands, replaceRestoredCommands swaps recipes for freshly converted
 * manifest entries, and restoreInstallScript turns package lists into one shell script.
 * DependencyRestorePlan holds their combined results. The functions share no state and each builds
 * a new value without changing its receiver.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.services.shellQuote
import com.google.gson.JsonObject

/**
 * What restoring a commands.json backup needs: which restored commands are catalog recipes, which
 * manifests failed, every dependency of the refreshed recipes and the ones still missing, and
 * [refreshedCommands], the config with each catalog recipe replaced by its current manifest version.
 */
data class DependencyRestorePlan(
    val catalogRecipeIds: List<String>,
    val restoredRecipeIds: List<String>,
    val failedRecipeIds: List<String>,
    val pkg: List<String>,
    val pip: List<String>,
    val missingPkg: List<String>,
    val missingPip: List<String>,
    val refreshedCommands: JsonObject,
    val replacedCommandsCount: Int,
)

/**
 * Splits the entries of a restored commands.json into (ids that look like catalog recipes, other
 * restored commands). A recipe has a non-blank "id" that is not a local one ("local.*"); the others
 * are listed by id, or by their key when they have none.
 */
fun JsonObject.restoredRecipeIds(): Pair<List<String>, List<String>> {
    val recipes = mutableListOf<String>()
    val others = mutableListOf<String>()
    /**
     * The id is read only from an object entry whose id is a primitive; anything else yields "",
     * and the entry is listed under its key.
     */
    entrySet().forEach { (key, value) ->
        val id = value.takeIf { it.isJsonObject }?.asJsonObject?.get("id")
            ?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        when {
            // For example, "tools.zip" is a recipe, while "local.notes" or an entry without an id
            // goes to the others.
            id.isNotEmpty() && !id.startsWith("local.") -> recipes.add(id)
            else -> others.add(id.ifEmpty { key })
        }
    }
    /**
     * Recipes are de-duplicated because two keys may carry the same id; the others keep their
     * order and any duplicates.
     */
    return recipes.distinct() to others
}

/**
 * A copy of this config in which every entry whose "id" matches a manifest command is replaced by
 * that manifest's entry, under the same key. Other entries stay as they are, in their order.
 */
fun JsonObject.replaceRestoredCommands(manifests: List<CloudManifestShareCommand>): JsonObject {
    // If two manifests carry the same id, associateBy keeps the last one.
    val byId = manifests.associateBy { it.commandObject.get("id")?.asString }
    val result = JsonObject()
    entrySet().forEach { (key, value) ->
        val id = value.takeIf { it.isJsonObject }?.asJsonObject?.get("id")
            ?.takeIf { it.isJsonPrimitive }?.asString
        val replacement = id?.let { byId[it] }
        // The replacement is a deep copy renamed to its key, so the result shares no object with
        // the manifests; entries that are not replaced are added as the same JsonElement.
        result.add(key, replacement?.commandObject?.deepCopy()?.apply { addProperty("name", key) } ?: value)
    }
    return result
}

/**
 * A shell script that installs the given Termux packages and Python packages; the package names are
 * quoted. "" when both lists are empty.
 */
fun restoreInstallScript(pkg: List<String>, pip: List<String>): String {
    if (pkg.isEmpty() && pip.isEmpty()) return ""
    return buildString {
        // set -e stops the script at the first failing install, so the closing echo prints only
        // when every install succeeded.
        appendLine("set -e")
        if (pkg.isNotEmpty()) {
            // For example, pkg [git, jq] gives one "pkg install -y" line with each name passed
            // through shellQuote.
            appendLine("pkg install -y ${pkg.joinToString(" ") { shellQuote(it) }}")
        }
        if (pip.isNotEmpty()) {
            appendLine("pip install ${pip.joinToString(" ") { shellQuote(it) }}")
        }
        appendLine("echo 'AutoPie: packages installed.'")
    }
}
