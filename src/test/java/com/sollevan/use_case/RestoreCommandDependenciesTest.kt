/*
 * Checks the restore plan that RestoreCommandDependencies builds from a saved commands config. The
 * config mixes catalog recipes, local recipes and an entry with no id. Manifests come from an
 * in-memory fetch matched on the URL suffix, so a recipe with no manifest fails through an
 * IOException, and so does one whose manifest declares a different id. The plan is checked for how
 * it splits ids, which pkg and pip dependencies it gathers and which are missing, and how it
 * rewrites the config while keeping key order.
 */
package com.sollevan.use_case

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sollevan.StandIns
import com.sollevan.autopieapp.data.CommandsRepositoryChannel
import com.sollevan.autopieapp.data.services.ProcessManagerService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** The plan behind "Restore command packages". */
@RunWith(RobolectricTestRunner::class)
class RestoreCommandDependenciesTest {
    @Test
    fun planSortsRestoredCommandsRefreshesRecipesAndFindsMissingPackages() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        StandIns.linkPrefix(context)
        // jq is marked installed in the prefix's dpkg status, so of ffmpeg and jq only ffmpeg
        // should come back as missing.
        File(context.filesDir, "usr/var/lib/dpkg/status").writeText("Package: jq\nStatus: install ok installed\nVersion: 1\n\n")
        val manifests = mapOf(
            "media.to-mp3" to "id: media.to-mp3\nversion: 1.2.0\ncommand: new\ninstall:\n  dependencies:\n    pkg: [ffmpeg, jq]\n    pip: [yt-dlp]\n",
            "media.gif" to "id: media.gif\ncommand: gif\ndependencies:\n  pkg: ffmpeg\n",
            "text.wrong" to "id: text.other\ncommand: x\n",
        )
        // Any URL not ending in a known manifest path throws IOException, which is how text.bad
        // ends up failed.
        val fetch = { url: String ->
            manifests.entries.firstOrNull { url.endsWith("/main/commands/${it.key}/manifest.yaml") }?.value ?: throw IOException(url)
        }
        // "NoId" has no id field, so the plan falls back to its key, as restoredRecipeIds shows.
        val config = JsonParser.parseString(
            """{"MP3": {"id": "media.to-mp3", "version": "1.0.0", "command": "old"}, "Mine": {"id": "local.mine"},
               "NoId": {"command": "c"}, "Gone": {"id": "other.gone"}, "GIF": {"id": "media.gif"},
               "Bad": {"id": "text.bad"}, "Wrong": {"id": "text.wrong"}}"""
        ).asJsonObject
        val processManager = KoinJavaComponent.get<ProcessManagerService>(ProcessManagerService::class.java)
        val plan = RestoreCommandDependencies(processManager, fetch).plan(
            config, setOf("media.to-mp3", "media.gif", "text.bad", "text.wrong"), CommandsRepositoryChannel.STABLE,
        )

        // Catalog ids follow config order, not the order of the given set, and every other entry
        // counts as restored.
        assertEquals(listOf("media.to-mp3", "media.gif", "text.bad", "text.wrong"), plan.catalogRecipeIds)
        assertEquals(listOf("local.mine", "NoId", "other.gone"), plan.restoredRecipeIds)
        // text.bad has no manifest, and text.wrong's manifest declares text.other, so neither is
        // refreshed.
        assertEquals(listOf("text.bad", "text.wrong"), plan.failedRecipeIds)
        // Dependencies are read under install.dependencies or at top level, as a list or a single
        // string, and ffmpeg appears once though two recipes need it.
        assertEquals(listOf(listOf("ffmpeg", "jq"), listOf("yt-dlp")), listOf(plan.pkg, plan.pip))
        assertEquals(listOf(listOf("ffmpeg"), listOf("yt-dlp")), listOf(plan.missingPkg, plan.missingPip))
        // Replaced entries keep their key (as name) and place; the others stay as they were.
        val refreshed = plan.refreshedCommands
        assertEquals(config.keySet().toList(), refreshed.keySet().toList())
        // Fetched fields replace the old entry: version 1.0.0 becomes 1.2.0 and command old
        // becomes new, and name is set from the key.
        assertEquals(listOf("1.2.0", "MP3", "new"), listOf("version", "name", "command").map { refreshed["MP3"].asJsonObject[it].asString })
        assertEquals("gif", refreshed["GIF"].asJsonObject["command"].asString)
        assertEquals(config["Bad"], refreshed["Bad"])
        assertEquals(2, plan.replacedCommandsCount)
    }
}
