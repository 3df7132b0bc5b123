/*
 * Declares the Room database over the command-history and user-tag tables at schema version 6, and
 * exposes one DAO accessor for each table.
 */
package com.sollevan.autopieapp.data.dbService

import androidx.room.Database
import androidx.room.RoomDatabase
import com.sollevan.autopieapp.data.CommandHistoryEntity
import com.sollevan.autopieapp.data.UserTagEntity

@Database(entities = [CommandHistoryEntity::class, UserTagEntity::class], version = 6)
abstract class AppDatabase : RoomDatabase() {
    abstract fun commandHistoryDao(): CommandHistoryDao
    abstract fun userTagsDao(): UserTagsDao
}
