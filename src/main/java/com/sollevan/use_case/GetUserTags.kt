/*
 * Exposes stored user tags as a flow of plain tag strings, converting each list the DAO emits.
 */
package com.sollevan.use_case

import com.sollevan.autopieapp.data.dbService.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GetUserTags(private val dbService: AppDatabase) {
    operator fun invoke(): Flow<List<String>> {
        return dbService.userTagsDao().getAll()
            .map { tags -> tags.map { it.tag } }
    }
}
