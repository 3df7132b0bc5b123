/*
 * Implements CommandHistoryDao on a RoomDatabase with prepared SQLite statements. Writes go
 * through two entity adapters inside a write transaction, and one-off reads run blocking on a
 * read-only connection. The two latest-used queries are Flows that Room re-runs whenever the table
 * changes. Every full-row query shares readAll, and the companion's Gson helpers convert the list
 * columns to and from text, so binding and reading must stay in step.
 */
package com.sollevan.autopieapp.`data`.dbService

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sollevan.autopieapp.`data`.CommandExtraInput
import com.sollevan.autopieapp.`data`.CommandHistoryEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Hand-written in the form Room's Kotlin code generator gives, since no annotation processor runs.
 * commandExtraInputs and fileUris are stored as JSON text; success as 0/1.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class CommandHistoryDao_Impl(
  __db: RoomDatabase,
) : CommandHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCommandHistoryEntity: EntityInsertAdapter<CommandHistoryEntity>

  private val __deleteAdapterOfCommandHistoryEntity:
      EntityDeleteOrUpdateAdapter<CommandHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCommandHistoryEntity = object :
        EntityInsertAdapter<CommandHistoryEntity>() {
      // OR ABORT: a row that breaks a table constraint aborts the statement and the call throws,
      // instead of replacing the stored row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `CommandHistoryEntity` (`id`,`commandModelId`,`command`,`exec`,`commandExtraInputs`,`success`,`currentLink`,`fileUris`,`processId`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list of the query above, 1 id through
      // 9 processId; changing one side alone shifts values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CommandHistoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.commandModelId)
        statement.bindText(3, entity.command)
        statement.bindText(4, entity.exec)
        // Always bound as text: an empty list is stored as "[]", never as NULL.
        statement.bindText(5, extraInputsToJson(entity.commandExtraInputs))
        val _tmp: Int = if (entity.success) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpCurrentLink: String? = entity.currentLink
        if (_tmpCurrentLink == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCurrentLink)
        }
        // A null list becomes SQL NULL, while an empty list is stored as "[]", so the two stay
        // distinguishable on read.
        val _tmpFileUris: String? = fileUrisToJson(entity.fileUris)
        if (_tmpFileUris == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFileUris)
        }
        statement.bindLong(9, entity.processId.toLong())
      }
    }
    this.__deleteAdapterOfCommandHistoryEntity = object :
        EntityDeleteOrUpdateAdapter<CommandHistoryEntity>() {
      // Matches on id alone, so any entity with the same id deletes the stored row whatever its
      // other fields.
      protected override fun createQuery(): String =
          "DELETE FROM `CommandHistoryEntity` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CommandHistoryEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, so the vararg rows are inserted together;
   * if one aborts, the exception propagates and the transaction is rolled back.
   */
  public override fun insertAll(vararg commandHistory: CommandHistoryEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCommandHistoryEntity.insert(_connection, commandHistory)
  }

  public override fun delete(commandHistory: CommandHistoryEntity): Unit = performBlocking(__db,
      false, true) { _connection ->
    __deleteAdapterOfCommandHistoryEntity.handle(_connection, commandHistory)
  }

  public override fun getAllWithName(commandName: String): List<CommandHistoryEntity> {
    // Matches the whole command text exactly; a name with no rows gives an empty list.
    val _sql: String = "SELECT * FROM CommandHistoryEntity WHERE command = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, commandName)
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getLatestUsedCommands(count: Int): Flow<List<CommandHistoryEntity>> {
    // id is text, so rows are ordered by string comparison: ids of equal length sort as their
    // numbers would, but "999" sorts above "1000".
    val _sql: String = "SELECT * FROM CommandHistoryEntity ORDER BY id DESC LIMIT ?"
    // Re-runs the query and emits a new list whenever CommandHistoryEntity is changed through this
    // database, such as by insertAll or delete.
    return createFlow(__db, false, arrayOf("CommandHistoryEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getLatestUsedPackages(count: Int): Flow<List<String>> {
    // Takes the text before the first space of each command, e.g. "ffmpeg -i a.mp4" gives
    // "ffmpeg", and a command without spaces is kept whole; DISTINCT removes repeats and LIMIT
    // caps how many words are returned.
    val _sql: String = """
        |
        |        SELECT DISTINCT
        |            CASE 
        |                WHEN INSTR(command, ' ') > 0 
        |                THEN SUBSTR(command, 1, INSTR(command, ' ') - 1) 
        |                ELSE command 
        |            END AS firstWord 
        |        FROM (SELECT * FROM CommandHistoryEntity ORDER BY id DESC) 
        |        LIMIT ?
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("CommandHistoryEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun findById(id: String): CommandHistoryEntity? {
    val _sql: String = "SELECT * FROM CommandHistoryEntity WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Reads all matching rows and keeps the first, or null when none matches.
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The declared type is nullable, but this always returns a list, empty for an empty table.
   */
  public override fun getAll(): List<CommandHistoryEntity>? {
    val _sql: String = "SELECT * FROM CommandHistoryEntity"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads every row of a SELECT * over CommandHistoryEntity.
  private fun readAll(_stmt: SQLiteStatement): MutableList<CommandHistoryEntity> {
    // Indexes are looked up by name once per query, so the column order of SELECT * does not
    // matter; a missing column throws before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfCommandModelId: Int = getColumnIndexOrThrow(_stmt, "commandModelId")
    val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
    val _columnIndexOfExec: Int = getColumnIndexOrThrow(_stmt, "exec")
    val _columnIndexOfCommandExtraInputs: Int = getColumnIndexOrThrow(_stmt, "commandExtraInputs")
    val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
    val _columnIndexOfCurrentLink: Int = getColumnIndexOrThrow(_stmt, "currentLink")
    val _columnIndexOfFileUris: Int = getColumnIndexOrThrow(_stmt, "fileUris")
    val _columnIndexOfProcessId: Int = getColumnIndexOrThrow(_stmt, "processId")
    val _result: MutableList<CommandHistoryEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpId: String = _stmt.getText(_columnIndexOfId)
      val _tmpCommandModelId: String = _stmt.getText(_columnIndexOfCommandModelId)
      val _tmpCommand: String = _stmt.getText(_columnIndexOfCommand)
      val _tmpExec: String = _stmt.getText(_columnIndexOfExec)
      val _tmpCommandExtraInputs: List<CommandExtraInput> =
          extraInputsFromJson(_stmt.getText(_columnIndexOfCommandExtraInputs))
      // Any nonzero value reads as true, not only the 1 that insert writes.
      val _tmpSuccess: Boolean = _stmt.getLong(_columnIndexOfSuccess).toInt() != 0
      val _tmpCurrentLink: String? = if (_stmt.isNull(_columnIndexOfCurrentLink)) null else
          _stmt.getText(_columnIndexOfCurrentLink)
      // Checked for NULL before getText so that a null list written by insert reads back as null.
      val _tmpFileUris: List<String>? = if (_stmt.isNull(_columnIndexOfFileUris)) null else
          fileUrisFromJson(_stmt.getText(_columnIndexOfFileUris))
      val _tmpProcessId: Int = _stmt.getLong(_columnIndexOfProcessId).toInt()
      _result.add(CommandHistoryEntity(_tmpId, _tmpCommandModelId, _tmpCommand, _tmpExec,
          _tmpCommandExtraInputs, _tmpSuccess, _tmpCurrentLink, _tmpFileUris, _tmpProcessId))
    }
    return _result
  }

  public companion object {
    /**
     * One Gson instance shared by all DAO instances; Gson can be used from several threads.
     */
    private val gson: Gson = Gson()

    /**
     * Empty because the list columns are converted by the helpers below rather than by Room type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    private fun extraInputsToJson(value: List<CommandExtraInput>): String = gson.toJson(value)

    // Unreadable JSON gives an empty list rather than failing the whole query.
    private fun extraInputsFromJson(value: String): List<CommandExtraInput> = runCatching {
      // Gson returns null for the text "null", which the elvis turns into an empty list just like
      // a parse failure.
      gson.fromJson<List<CommandExtraInput>>(value,
          object : TypeToken<List<CommandExtraInput>>() {}.type)
    }.getOrNull() ?: emptyList()

    private fun fileUrisToJson(value: List<String>?): String? = value?.let { gson.toJson(it) }

    /**
     * Unlike extraInputsFromJson, unreadable JSON gives null here, the same value as a NULL
     * column.
     */
    private fun fileUrisFromJson(value: String): List<String>? = runCatching {
      gson.fromJson<List<String>>(value, object : TypeToken<List<String>>() {}.type)
    }.getOrNull()
  }
}
