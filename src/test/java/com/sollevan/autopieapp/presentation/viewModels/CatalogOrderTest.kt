/*
 * sortCloudCommandsForCatalog orders catalog entries for the catalog tab. Commands whose installed
 * version is below the catalog version come first; dated commands follow, newest first; undated
 * ones come last by name and then id. The input is shuffled with a fixed seed, so the order cannot
 * come from the input.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.model.CloudCommandModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The order of the catalog tab: updates first, then newest, then name and id. */
class CatalogOrderTest {
    @Test
    fun updatesFirstThenNewestThenUndatedByNameAndId() {
        // Only the names and ids of the undated entries differ. alpha and Alpha tie by name, so
        // the ids a1 and a2 decide their order.
        val commands = listOf(
            CloudCommandModel(id = "b.undated", name = "beta"),
            CloudCommandModel(id = "old.dated", name = "Old", version = "1.0.0-beta.2", updatedAt = "2025-01-01T00:00:00Z"),
            // An unreadable updatedAt falls back to addedAt.
            CloudCommandModel(id = "new.added", name = "New", updatedAt = "soon", addedAt = "2025-06-01T00:00:00Z"),
            CloudCommandModel(id = "mid.dated", name = "Mid", version = "2.0", updatedAt = "2025-03-01T00:00:00Z"),
            CloudCommandModel(id = "a2.undated", name = "Alpha"),
            CloudCommandModel(id = "a1.undated", name = "alpha"),
            CloudCommandModel(id = "upd.oldest", name = "Zed", version = "1.10.0", addedAt = "2020-01-01T00:00:00Z"),
        )
        // Installed at the catalog version (2.0 = 2.0.0) or above it (beta.11 > beta.2) is no update; 1.9.0 -> 1.10.0 is.
        val installed = mapOf("mid.dated" to "2.0.0", "upd.oldest" to "1.9.0", "b.undated" to "", "old.dated" to "1.0.0-beta.11")
        // Worked: upd.oldest has the oldest date but leads as an update. Next come June
        // (new.added, through addedAt), March and January. Then a1, a2 and beta, with a1 and a2
        // tied on the name alpha. An empty installed version does not make b.undated an update.
        assertEquals(
            listOf("upd.oldest", "new.added", "mid.dated", "old.dated", "a1.undated", "a2.undated", "b.undated"),
            sortCloudCommandsForCatalog(commands.shuffled(java.util.Random(3)), installed).map { it.id },
        )
    }
}
