/*
 * Declares Room access to UserTagEntity rows: bulk insert, single delete, lookup by exact tag
 * text, and a Flow of all tags.
 */
package com.sollevan.autopieapp.data.dbService

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.sollevan.autopieapp.data.UserTagEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface UserTagsDao {
    @Insert
    fun insertAll(tags: List<UserTagEntity>)

    @Delete
    fun delete(tag: UserTagEntity)

    /**
     * Returns null when no tag matches; if several rows share the text, only one is returned.
     */
    @Query("SELECT * FROM UserTagEntity WHERE tag = :name")
    fun getTagByName(name: String): UserTagEntity?

    @Query("SELECT * FROM UserTagEntity")
    fun getAll(): Flow<List<UserTagEntity>>
}
