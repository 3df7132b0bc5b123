/*
 * Implements AppDatabase by giving Room the SQL and the schema checks for its two tables. When the
 * database opens, the open delegate creates the tables in a fresh file and checks existing tables
 * column by column against the expected schema. It also registers the invalidation tracker, so
 * observed queries learn of writes to either table. Each DAO accessor returns one lazily built DAO
 * per database instance, and that DAO runs its queries on this database. Table names, columns and
 * nullability in createAllTables, onValidateSchema and the tracker must stay in step, or
 * validation fails on open.
 */
package com.sollevan.autopieapp.data.dbService

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import java.util.LinkedHashMap

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still build a single
   * CommandHistoryDao_Impl, and none is built until first requested.
   */
  private val _commandHistoryDao: Lazy<CommandHistoryDao> = lazy {
    CommandHistoryDao_Impl(this)
  }

  private val _userTagsDao: Lazy<UserTagsDao> = lazy {
    UserTagsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "60ee71f37c5ac0f93234316872f26671", "53e9467ac1f5a8e91d9c5a683a530cf8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only currentLink and fileUris may hold null, matching notNull=false for those two
        // columns in onValidateSchema; IF NOT EXISTS leaves an existing table untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CommandHistoryEntity` (`id` TEXT NOT NULL, `commandModelId` TEXT NOT NULL, `command` TEXT NOT NULL, `exec` TEXT NOT NULL, `commandExtraInputs` TEXT NOT NULL, `success` INTEGER NOT NULL, `currentLink` TEXT, `fileUris` TEXT, `processId` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `UserTagEntity` (`id` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // INSERT OR REPLACE on the fixed id keeps exactly one master row, holding the same string
        // as the delegate's first hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60ee71f37c5ac0f93234316872f26671')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `CommandHistoryEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `UserTagEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that Flow-returning queries can be re-run after writes to the
        // tracked tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // file. The first mismatch returns false with an Expected/Found message, so UserTagEntity is
      // not inspected when CommandHistoryEntity already differs.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCommandHistoryEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary-key position and default; id at
        // position 1 is the sole key column and every other column uses 0.
        _columnsCommandHistoryEntity.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("commandModelId", TableInfo.Column("commandModelId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("command", TableInfo.Column("command", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("exec", TableInfo.Column("exec", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("commandExtraInputs", TableInfo.Column("commandExtraInputs",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("success", TableInfo.Column("success", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("currentLink", TableInfo.Column("currentLink", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("fileUris", TableInfo.Column("fileUris", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommandHistoryEntity.put("processId", TableInfo.Column("processId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommandHistoryEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommandHistoryEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCommandHistoryEntity: TableInfo = TableInfo("CommandHistoryEntity",
            _columnsCommandHistoryEntity, _foreignKeysCommandHistoryEntity,
            _indicesCommandHistoryEntity)
        val _existingCommandHistoryEntity: TableInfo = read(connection, "CommandHistoryEntity")
        if (!_infoCommandHistoryEntity.equals(_existingCommandHistoryEntity)) {
          return ValidationResult(false,
              "CommandHistoryEntity(com.sollevan.autopieapp.data.CommandHistoryEntity).\n Expected:\n$_infoCommandHistoryEntity\n Found:\n$_existingCommandHistoryEntity")
        }
        val _columnsUserTagEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUserTagEntity.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserTagEntity.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserTagEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserTagEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserTagEntity: TableInfo = TableInfo("UserTagEntity", _columnsUserTagEntity,
            _foreignKeysUserTagEntity, _indicesUserTagEntity)
        val _existingUserTagEntity: TableInfo = read(connection, "UserTagEntity")
        if (!_infoUserTagEntity.equals(_existingUserTagEntity)) {
          return ValidationResult(false,
              "UserTagEntity(com.sollevan.autopieapp.data.UserTagEntity).\n Expected:\n$_infoUserTagEntity\n Found:\n$_existingUserTagEntity")
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because neither table is an FTS or view table, so only the two named
    // tables are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "CommandHistoryEntity",
        "UserTagEntity")
  }

  public override fun clearAllTables() {
    // The false flag agrees with the empty foreign-key sets that onValidateSchema expects for both
    // tables.
    super.performClear(false, "CommandHistoryEntity", "UserTagEntity")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports as required.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CommandHistoryDao::class, CommandHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserTagsDao::class, UserTagsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this method and createAutoMigrations both return
   * empty collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO instance on every call for this database object.
   */
  public override fun commandHistoryDao(): CommandHistoryDao = _commandHistoryDao.value

  public override fun userTagsDao(): UserTagsDao = _userTagsDao.value
}
