/*
 * Covers the functions behind Home and the Room data they read. readLocalCommands parses
 * commands.json, fills in the defaults for type and id, and returns null when the file is absent.
 * filterByQuery matches a trimmed, case-insensitive query against tags, description and exec.
 * mostUsedPackagesFlow builds the chips from the command history, in order of latest use, followed
 * by the user tags, and HIDE_AUTOMATIC_TAGS hides the history-derived ones. The DAO steps check
 * that lists stored with history rows come back as they were written. deleteUserTag removes only
 * user tags.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.data.CommandExtraInput
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.CommandType
import com.sollevan.autopieapp.data.UserTagEntity
import com.sollevan.autopieapp.data.dbService.AppDatabase
import com.sollevan.autopieapp.data.preferences.AppPreferences
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import com.sollevan.autopieapp.data.services.JsonService
import com.sollevan.autopieapp.domain.ViewModelError
import com.sollevan.use_case.UseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/** Home's config reading, filtering and tag chips, and the Room queries under them. */
@RunWith(RobolectricTestRunner::class)
class LocalCommandsTest {
    /**
     * Resolved from Koin when each test instance is built.
     */
    private val json = get<JsonService>(JsonService::class.java)
    private val database = get<AppDatabase>(AppDatabase::class.java)
    private val preferences = get<AppPreferences>(AppPreferences::class.java)
    private val useCases = get<UseCases>(UseCases::class.java)

    /**
     * Builds a history row. Only id "3" is stored as a failure, and the numeric id is the last
     * argument; getLatestUsedCommands ranks row 3 above row 2.
     */
    private fun run(id: String, name: String, extras: List<CommandExtraInput> = emptyList(), files: List<String>? = null) =
        CommandHistoryEntity(id, "m-$id", name, "bash", extras, id != "3", null, files, id.toInt())

    @Test
    fun configReadsWithDefaultsAndFiltersByQuery() {
        // No config file yet gives null, not an empty list.
        assertNull(readLocalCommands(json))
        get<AutoPieConfigPathProvider>(AutoPieConfigPathProvider::class.java).getConfigFile("commands.json").writeText(
            """{"Zip it": {"command": "zip -r out.zip .", "tags": ["Archive"]},
               "Fetch": {"id": "net.fetch", "type": "MANUAL", "exec": "curl", "description": "Downloads a URL"}}"""
        )
        val commands = readLocalCommands(json)!!
        val zip = commands.single { it.name == "Zip it" }
        // A command with no type defaults to SHARE, and one with no id uses its name as the id.
        assertEquals(CommandType.SHARE to "Zip it", zip.type to zip.id)
        assertEquals("net.fetch", commands.single { it.name == "Fetch" }.id)
        // A blank query returns the list unchanged.
        assertEquals(commands, commands.filterByQuery("  "))
        // " archive " matches the tag "Archive" after trimming and case folding; the next two
        // lines match description and exec the same way.
        assertEquals(listOf("Zip it"), commands.filterByQuery(" archive ").map { it.name })
        assertEquals(listOf("Fetch"), commands.filterByQuery("DOWNLOADS").map { it.name })
        assertEquals(listOf("Fetch"), commands.filterByQuery("CURL").map { it.name })
        assertEquals(emptyList<String>(), commands.filterByQuery("nothing").map { it.name })
    }

    @Test
    fun chipsTakeLatestPackagesThenUserTagsAndDaosRoundTrip() = runBlocking<Unit>(Dispatchers.IO) {
        val history = database.commandHistoryDao()
        val extras = listOf(CommandExtraInput(key = "Q", value = "d", originalValue = "v"))
        history.insertAll(run("1", "ffmpeg convert"), run("2", "yt-dlp", extras, listOf("/f")), run("3", "ffmpeg again"))
        // One user tag has the same name as a package from the history.
        database.userTagsDao().insertAll(listOf(UserTagEntity("t1", "mine"), UserTagEntity("t2", "yt-dlp")))
        val chips = mostUsedPackagesFlow(database, preferences, useCases)
        // Worked: rows 3 and 1 both start with ffmpeg, so ffmpeg leads as the latest used,
        // followed by yt-dlp. The user tags come after, and the yt-dlp tag is not listed twice.
        assertEquals(listOf("ffmpeg", "yt-dlp", "mine"), chips.first())
        preferences.setBool(AppPreferences.HIDE_AUTOMATIC_TAGS, true)
        // With automatic tags hidden, only the user tags remain.
        assertEquals(listOf("mine", "yt-dlp"), chips.first())

        val stored = history.findById("2")!!
        // The extra inputs and file list of row 2 come back as they were stored.
        assertEquals(extras to listOf("/f"), stored.commandExtraInputs to stored.fileUris)
        assertEquals(listOf(false), history.getAllWithName("ffmpeg again").map { it.success })
        // A row stored without files reads back null, not an empty list.
        assertNull(history.findById("1")!!.fileUris)
        // The two most recent rows, newest first.
        assertEquals(listOf("3", "2"), history.getLatestUsedCommands(2).first().map { it.id })

        // Only user tags can be deleted.
        assertEquals(true, useCases.deleteUserTag("mine"))
        assertNull(database.userTagsDao().getTagByName("mine"))
        // ffmpeg is only a history-derived chip, so deleting it throws.
        assertThrows(ViewModelError::class.java) { useCases.deleteUserTag("ffmpeg") }
    }
}
