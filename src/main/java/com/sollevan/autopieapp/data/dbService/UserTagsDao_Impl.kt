/*
 * Implements UserTagsDao on a RoomDatabase: inserts and deletes go through entity adapters inside
 * a write transaction, getTagByName is a blocking single-row lookup, and getAll is a Flow that
 * Room re-runs when UserTagEntity changes.
 */
package com.sollevan.autopieapp.`data`.dbService

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.sollevan.autopieapp.`data`.UserTagEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Hand-written in the form Room's Kotlin code generator gives, since no annotation processor runs.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class UserTagsDao_Impl(
  __db: RoomDatabase,
) : UserTagsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserTagEntity: EntityInsertAdapter<UserTagEntity>

  private val __deleteAdapterOfUserTagEntity: EntityDeleteOrUpdateAdapter<UserTagEntity>
  init {
    this.__db = __db
    // Binds id and tag to the two placeholders in that order; a row that breaks a table constraint
    // aborts the statement and the call throws.
    this.__insertAdapterOfUserTagEntity = object : EntityInsertAdapter<UserTagEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `UserTagEntity` (`id`,`tag`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserTagEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.tag)
      }
    }
    this.__deleteAdapterOfUserTagEntity = object : EntityDeleteOrUpdateAdapter<UserTagEntity>() {
      // Rows are matched by id only; the tag of the passed entity is ignored.
      protected override fun createQuery(): String = "DELETE FROM `UserTagEntity` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserTagEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * The whole list is inserted in one transaction; an empty list inserts nothing.
   */
  public override fun insertAll(tags: List<UserTagEntity>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfUserTagEntity.insert(_connection, tags)
  }

  public override fun delete(tag: UserTagEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __deleteAdapterOfUserTagEntity.handle(_connection, tag)
  }

  public override fun getTagByName(name: String): UserTagEntity? {
    // Exact match on the tag text; when several rows share a tag, only the first row the statement
    // returns is used.
    val _sql: String = "SELECT * FROM UserTagEntity WHERE tag = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _result: UserTagEntity?
        if (_stmt.step()) {
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpTag: String = _stmt.getText(_columnIndexOfTag)
          _result = UserTagEntity(_tmpId, _tmpTag)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAll(): Flow<List<UserTagEntity>> {
    val _sql: String = "SELECT * FROM UserTagEntity"
    // Room re-runs the query after each change to UserTagEntity through this database, so
    // collectors see inserts and deletes as new lists.
    return createFlow(__db, false, arrayOf("UserTagEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are found by name before stepping, so a missing column throws even on an
        // empty table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _result: MutableList<UserTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserTagEntity
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpTag: String = _stmt.getText(_columnIndexOfTag)
          _item = UserTagEntity(_tmpId, _tmpTag)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because both columns are plain text and need no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
