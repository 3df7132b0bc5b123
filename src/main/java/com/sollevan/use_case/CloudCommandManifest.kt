/*
 * Builds the catalog URLs for a repository channel, downloads manifest and documentation text over
 * HTTP, and turns a manifest's YAML into the values the app needs: documentation paths, app
 * version bounds, and a commands.json entry with its install needs. Every reader first parses the
 * text with ManifestYaml.parse and then reads keys through the private Map helpers at the end.
 * Those helpers treat a nested mapping or list as absent when a scalar is wanted, so a key that
 * holds a block never turns into a string. Several readers look in a nested section first and fall
 * back to the same key at the top level. Only fetchCloudCommandText touches the network, and it
 * blocks.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.apiService.AutoPieServerUrls
import com.sollevan.autopieapp.data.apiService.AutoPieUserAgent
import com.sollevan.autopieapp.domain.model.CloudCommandCompatibility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/*
 * Catalog repository layout, under AutoPieServerUrls.catalogBaseUrl():
 *   <branch>/commands.json                      the catalog (read by GetRepoCommandsList)
 *   <branch>/commands/<id>/manifest.yaml        one command's manifest
 *   <branch>/commands/<id>/<docs paths>         README / CHANGELOG named by the manifest
 *
 * manifest.yaml keys: id, name, version, type, namespace, summary, description, tags, exec, command,
 * path, multiStage, extrasRequired, extras (list of id/name/type/default/description/defaultBoolean/
 * selectableOptions/...), docs.readme, docs.changelog, compatibility.autopieMinVersion /
 * autopieMaxVersion, install.dependencies.pkg / pip, install.script.
 */

// The folder of one catalog command for the channel's branch.
fun cloudCommandFolderUrl(commandId: String, channel: CommandsRepositoryChannel): String =
    "${cloudRepositoryUrl(channel)}/commands/${commandId.trim()}"

// The catalog JSON that AutoPieCoreService downloads.
fun cloudCatalogJsonUrl(channel: CommandsRepositoryChannel): String =
    "${cloudRepositoryUrl(channel)}/commands.json"

/**
 * Every catalog URL starts from the base URL and the channel's branch; with a base B and branch
 * main, cloudCommandFolderUrl(" x ", channel) gives B/main/commands/x, because the id is trimmed.
 */
private fun cloudRepositoryUrl(channel: CommandsRepositoryChannel): String =
    "${AutoPieServerUrls.catalogBaseUrl()}/${channel.branch}"

/**
 * Blocking GET of a text file. Throws IOException on a non-2xx status or a network failure; callers
 * run it off the main thread.
 */
fun fetchCloudCommandText(url: String): String {
    // openConnection only prepares the request; reading responseCode below is what sends it.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", AutoPieUserAgent.value)
        // Blocks until the status line arrives, bounded by the 15 s connect and 30 s read timeouts
        // set above.
        val status = connection.responseCode
        // A 404 for a missing README, for example, throws instead of returning the body of the
        // error page.
        if (status !in 200..299) {
            throw IOException("HTTP $status for $url")
        }
        // The whole body is read into memory and decoded as UTF-8, whatever charset the server
        // declares; use closes the stream.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        // Runs on success and after the status exception alike, so the connection is always
        // released.
        connection.disconnect()
    }
}

// Documentation paths named by a manifest, relative to the command folder.
data class CloudManifestDocs(
    val readme: String?,
    val changelog: String?,
)

/**
 * A value in docs wins over the top-level key, and a blank value counts as absent. With
 * docs.readme: "" and a top-level readme: README.md the result is null, because the section's ""
 * is not null, so the fallback is skipped and the blank is then dropped.
 */
fun cloudManifestDocs(manifest: String): CloudManifestDocs {
    val yaml = ManifestYaml.parse(manifest)
    val docs = yaml.section("docs")
    return CloudManifestDocs(
        readme = (docs.string("readme") ?: yaml.string("readme"))?.takeIf { it.isNotBlank() },
        changelog = (docs.string("changelog") ?: yaml.string("changelog"))?.takeIf { it.isNotBlank() },
    )
}

/**
 * The app version bounds of a manifest, from its compatibility section (or top-level keys); null
 * when it sets neither bound.
 */
fun cloudManifestCompatibility(manifest: String): CloudCommandCompatibility? {
    val yaml = ManifestYaml.parse(manifest)
    val section = yaml.section("compatibility")
    val minimum = (section.string("autopieMinVersion") ?: yaml.string("autopieMinVersion"))?.takeIf { it.isNotBlank() }
    val maximum = (section.string("autopieMaxVersion") ?: yaml.string("autopieMaxVersion"))?.takeIf { it.isNotBlank() }
    // A single bound still gives an object; for example, only autopieMinVersion: 2.0 gives min
    // "2.0" and max null.
    if (minimum == null && maximum == null) return null
    return CloudCommandCompatibility(autopieMinVersion = minimum, autopieMaxVersion = maximum)
}

// Termux packages (pkg) and Python packages (pip) a catalog command needs.
data class CloudInstallDependencies(
    val pkg: List<String> = emptyList(),
    val pip: List<String> = emptyList(),
)

/**
 * A manifest turned into a commands.json entry: [commandObject] is the entry's value (it carries
 * "id" and "version"), [installDependencies] the packages it needs, [installScript] the manifest's
 * own install script ("" when none).
 */
data class CloudManifestShareCommand(
    val commandObject: JsonObject,
    val installDependencies: CloudInstallDependencies?,
    val installScript: String = "",
)

/**
 * Converts a catalog manifest.yaml into the commands.json entry of a command (type SHARE unless the
 * manifest says otherwise). Throws IllegalArgumentException when the manifest has no id or command.
 */
fun String.cloudManifestToShareCommandJson(): CloudManifestShareCommand {
    val yaml = ManifestYaml.parse(this)
    /**
     * The id is trimmed before the check, but command is kept as written and only has to be
     * non-blank.
     */
    val id = yaml.string("id")?.trim().orEmpty()
    require(id.isNotEmpty()) { "The manifest has no id" }
    val command = yaml.string("command").orEmpty()
    require(command.isNotBlank()) { "The manifest of $id has no command" }

    val commandObject = JsonObject().apply {
        addProperty("id", id)
        // Without a usable name the id doubles as the name, which putCatalogCommand later uses as
        // the config key.
        addProperty("name", yaml.string("name")?.takeIf { it.isNotBlank() } ?: id)
        // The type is normalised, so "share " becomes "SHARE"; a missing or blank type also gives
        // "SHARE".
        addProperty("type", yaml.string("type")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "SHARE")
        addProperty("exec", yaml.string("exec").orEmpty())
        addProperty("command", command)
        addProperty("path", yaml.string("path").orEmpty())
        addProperty("description", yaml.string("description").orEmpty())
        addProperty("summary", yaml.string("summary").orEmpty())
        addProperty("version", yaml.string("version").orEmpty())
        // A single scalar tag becomes a one-element array, and blank items are dropped.
        add("tags", yaml.strings("tags").toJsonArray())
        // bool accepts true/yes/on and false/no/off in any case; any other value, or a missing
        // key, gives false here.
        addProperty("multiStage", yaml.bool("multiStage") ?: false)
        // The extras key is written only when the manifest has an extras list, and only the
        // mapping items of that list are kept.
        yaml.list("extras")?.let { extras ->
            add("extras", JsonArray().apply { extras.filterIsInstance<Map<*, *>>().forEach { add(it.toExtraJson()) } })
        }
    }

    val install = yaml.section("install")
    /**
     * install.dependencies is preferred; when it is missing or empty, a top-level dependencies
     * section is used instead.
     */
    val dependencies = install.section("dependencies").takeIf { it.isNotEmpty() } ?: yaml.section("dependencies")
    /**
     * This is null when both lists are empty, so a command without packages carries no dependency
     * object.
     */
    val installDependencies = CloudInstallDependencies(
        pkg = dependencies.strings("pkg"),
        pip = dependencies.strings("pip"),
    ).takeIf { it.pkg.isNotEmpty() || it.pip.isNotEmpty() }

    /**
     * The script is read only from install.script; a top-level script key is not consulted.
     */
    return CloudManifestShareCommand(
        commandObject = commandObject,
        installDependencies = installDependencies,
        installScript = install.string("script").orEmpty(),
    )
}

// Extra keys whose values are booleans or numbers in commands.json; all others stay strings.
private val BOOLEAN_EXTRA_KEYS = setOf("defaultBoolean", "required")
private val NUMBER_EXTRA_KEYS = setOf("min", "max", "steps", "flags")

/**
 * Each extra is converted key by key, in manifest order.
 */
private fun Map<*, *>.toExtraJson(): JsonObject = JsonObject().also { extra ->
    forEach { (key, value) ->
        val name = key.toString()
        when {
            // List values such as selectableOptions become string arrays, with null items dropped.
            value is List<*> -> extra.add(name, value.mapNotNull { it?.toString() }.toJsonArray())
            value == null -> Unit
            // toBooleanStrictOrNull accepts only exactly "true" or "false", so "yes" or "True" is
            // stored as false.
            name in BOOLEAN_EXTRA_KEYS -> extra.addProperty(name, value.toString().toBooleanStrictOrNull() ?: false)
            // Whole numbers become Long ("5" gives 5, not 5.0), "0.5" stays a double, and an
            // unparseable value leaves the key out.
            name in NUMBER_EXTRA_KEYS -> value.toString().toDoubleOrNull()?.let { number ->
                if (number % 1.0 == 0.0) extra.addProperty(name, number.toLong()) else extra.addProperty(name, number)
            }
            else -> extra.addProperty(name, value.toString())
        }
    }
}

private fun List<String>.toJsonArray(): JsonArray = JsonArray().also { array -> forEach { array.add(JsonPrimitive(it)) } }

/**
 * A nested mapping or list gives null, so a scalar read never yields a Map's toString.
 */
private fun Map<String, Any?>.string(key: String): String? = this[key]?.takeIf { it !is Map<*, *> && it !is List<*> }?.toString()

private fun Map<String, Any?>.bool(key: String): Boolean? = string(key)?.trim()?.lowercase()?.let {
    when (it) {
        "true", "yes", "on" -> true
        "false", "no", "off" -> false
        else -> null
    }
}

/**
 * A non-list value gives null rather than failing.
 */
private fun Map<String, Any?>.list(key: String): List<Any?>? = this[key] as? List<Any?>

// A list of strings; a single scalar counts as a one-item list.
private fun Map<String, Any?>.strings(key: String): List<String> = when (val value = this[key]) {
    is List<*> -> value.mapNotNull { it?.toString()?.trim()?.takeIf { item -> item.isNotEmpty() } }
    is String -> listOf(value.trim()).filter { it.isNotEmpty() }
    else -> emptyList()
}

/**
 * A missing or non-mapping section is an empty map, so calls like
 * section("install").section("dependencies") need no null checks.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.section(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()
