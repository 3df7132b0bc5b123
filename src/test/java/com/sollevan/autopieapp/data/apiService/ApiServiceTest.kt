/*
 * Runs ApiService, taken from Koin, against the Python server started by StandIns, and checks the
 * ids returned for a search and for two pages of the catalog. Each call returns a flow; first()
 * takes its first emission and data!! requires that emission to carry a result.
 */
package com.sollevan.autopieapp.data.apiService

import com.sollevan.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** ApiService's command search and command pages against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    @After
    fun stop() = StandIns.stopServer()

    @Test
    fun searchesAndPagesCloudCommands() = runBlocking {
        StandIns.startServer()
        val api = KoinJavaComponent.get<ApiService>(ApiService::class.java)

        // Searching "ffmpeg" must return only the two media commands, in this order.
        val found = api.searchCloudCommands("ffmpeg").first().data!!.items.map { it.id }
        assertEquals(listOf("media.to-mp3", "media.video-to-gif"), found)

        // An empty cursor asks for the first page, and that page's cursor asks for the next; the
        // five commands come as three then two, with hasNext true and then false.
        val first = api.getMoreCloudCommandsList("").first().data!!
        val second = api.getMoreCloudCommandsList(first.cursor).first().data!!
        assertEquals(listOf("media.to-mp3", "media.video-to-gif", "text.sha256"), first.items.map { it.id })
        assertEquals(listOf("text.word-count", "web.download-video"), second.items.map { it.id })
        assertEquals(listOf(true, false), listOf(first.hasNext, second.hasNext))
        // The catalog's fields arrive in the model.
        assertEquals(listOf("ffmpeg", "audio", "convert"), first.items[0].tags)
    }
}
