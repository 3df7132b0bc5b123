/*
 * Defines Room queries over CommandHistoryEntity: inserts, deletes, lookups by id or exact command
 * text, and two Flow queries over the most recent rows.
 */
package com.sollevan.autopieapp.data.dbService

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.sollevan.autopieapp.data.CommandHistoryEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CommandHistoryDao {
    @Insert
    fun insertAll(vararg commandHistory: CommandHistoryEntity)

    @Delete
    fun delete(commandHistory: CommandHistoryEntity)

    @Query("SELECT * FROM CommandHistoryEntity WHERE command = :commandName")
    fun getAllWithName(commandName: String): List<CommandHistoryEntity>

    /**
     * id is a TEXT column, so DESC sorts ids as strings, not as numbers.
     */
    @Query("SELECT * FROM CommandHistoryEntity ORDER BY id DESC LIMIT :count")
    fun getLatestUsedCommands(count: Int): Flow<List<CommandHistoryEntity>>

    /**
     * Keeps the text before the first space, e.g. 'git push origin' gives 'git' while 'ls' stays
     * 'ls'; DISTINCT applies before LIMIT, so up to count unique words come back.
     */
    @Query("""
        SELECT DISTINCT
            CASE 
                WHEN INSTR(command, ' ') > 0 
                THEN SUBSTR(command, 1, INSTR(command, ' ') - 1) 
                ELSE command 
            END AS firstWord 
        FROM (SELECT * FROM CommandHistoryEntity ORDER BY id DESC) 
        LIMIT :count
    """)
    fun getLatestUsedPackages(count: Int): Flow<List<String>>


    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM CommandHistoryEntity WHERE id = :id")
    fun findById(id: String): CommandHistoryEntity?

    @Query("SELECT * FROM CommandHistoryEntity")
    fun getAll(): List<CommandHistoryEntity>?
}
