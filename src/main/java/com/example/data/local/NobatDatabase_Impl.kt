/*
 * Provides the Room implementation of NobatDatabase: it creates, drops and validates five tables,
 * registers them with an invalidation tracker, and hands out one lazily built DAO per table. Room
 * calls createOpenDelegate when a connection is opened. The delegate's createAllTables runs on a
 * fresh database, onValidateSchema compares the live schema with the expected one, and onOpen
 * starts change tracking. Each DAO implementation receives this database instance, so all of them
 * share its connections and tracker. The five table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, and these lists
 * must stay in step whenever a table is added or renamed.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class NobatDatabase_Impl : NobatDatabase() {
  /**
   * Each DAO is built only on first access through Kotlin's lazy. Its default synchronized mode
   * means concurrent callers all get the same single instance, which the accessor methods at the
   * end of the class read through value.
   */
  private val _providerConfigDao: Lazy<ProviderConfigDao> = lazy {
    ProviderConfigDao_Impl(this)
  }

  private val _queueTicketDao: Lazy<QueueTicketDao> = lazy {
    QueueTicketDao_Impl(this)
  }

  private val _contentArticleDao: Lazy<ContentArticleDao> = lazy {
    ContentArticleDao_Impl(this)
  }

  private val _swapAuditDao: Lazy<SwapAuditDao> = lazy {
    SwapAuditDao_Impl(this)
  }

  /**
   * The DAO is constructed with this database, so its queries run on the same connections and
   * report writes to the same invalidation tracker.
   */
  private val _pendingSyncDao: Lazy<PendingSyncDao> = lazy {
    PendingSyncDao_Impl(this)
  }

  /**
   * Room compares version 2 and the first hash with what the database file records to decide
   * whether to create, migrate or reject it. That first hash is also written into
   * room_master_table by createAllTables, so the two copies must change together.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "091ed6942aa3628730befb8d289f1eec", "21f94cd840b125354161c94f07610478") {
      // Runs only for a database that has no schema yet. IF NOT EXISTS keeps a repeated call from
      // failing on tables that already exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The INTEGER id key here has no AUTOINCREMENT, unlike swap_audits and
        // pending_sync_events, and every other column is NOT NULL, so an insert must supply a
        // value for each of the seventeen columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `provider_configs` (`id` INTEGER NOT NULL, `hostUuid` TEXT NOT NULL, `joinCode` TEXT NOT NULL, `shortTag` TEXT NOT NULL, `serviceName` TEXT NOT NULL, `category` TEXT NOT NULL, `locationTag` TEXT NOT NULL, `skillLevel` TEXT NOT NULL, `avgServiceMinutes` INTEGER NOT NULL, `acceptingTickets` INTEGER NOT NULL, `multiDeskEnabled` INTEGER NOT NULL, `desksJson` TEXT NOT NULL, `hotspotSsid` TEXT NOT NULL, `hotspotPassword` TEXT NOT NULL, `externalApiBaseUrl` TEXT NOT NULL, `externalWebhookUrl` TEXT NOT NULL, `externalApiToken` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Rows are keyed by the text ticketId, not by ticketNumber. calledAtMs and completedAtMs
        // are the only nullable columns, so a ticket with a joinedAtMs value can still have both
        // left null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `queue_tickets` (`ticketId` TEXT NOT NULL, `ticketNumber` INTEGER NOT NULL, `clientDeviceId` TEXT NOT NULL, `clientName` TEXT NOT NULL, `positionIndex` INTEGER NOT NULL, `status` TEXT NOT NULL, `note` TEXT NOT NULL, `targetDeskLabel` TEXT NOT NULL, `priorityLevel` INTEGER NOT NULL, `swapCount` INTEGER NOT NULL, `joinedAtMs` INTEGER NOT NULL, `calledAtMs` INTEGER, `completedAtMs` INTEGER, PRIMARY KEY(`ticketId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_articles` (`articleId` TEXT NOT NULL, `titleFa` TEXT NOT NULL, `titleEn` TEXT NOT NULL, `summaryFa` TEXT NOT NULL, `summaryEn` TEXT NOT NULL, `bodyFa` TEXT NOT NULL, `bodyEn` TEXT NOT NULL, `category` TEXT NOT NULL, `readTimeMinutes` INTEGER NOT NULL, `isBundledOffline` INTEGER NOT NULL, `publishedDateLabel` TEXT NOT NULL, PRIMARY KEY(`articleId`))")
        // With AUTOINCREMENT, SQLite never hands out an id again after its row is deleted, so a
        // new audit row always gets a larger id than every earlier one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `swap_audits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `winnerName` TEXT NOT NULL, `loserName` TEXT NOT NULL, `oldWinnerPos` INTEGER NOT NULL, `newWinnerPos` INTEGER NOT NULL, `timestampMs` INTEGER NOT NULL)")
        // The same AUTOINCREMENT id is the key that PendingSyncDao.deleteById and incrementRetry
        // use to target a single event.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `target` TEXT NOT NULL, `eventType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL)")
        // The fixed key 42 together with INSERT OR REPLACE keeps exactly one row in this table.
        // Later opens read the stored hash from it and compare it with the hash passed to the
        // delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '091ed6942aa3628730befb8d289f1eec')")
      }

      // Drops only the five entity tables and leaves room_master_table in place. IF EXISTS turns
      // the drop of a missing table into a no-op.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `provider_configs`")
        connection.execSQL("DROP TABLE IF EXISTS `queue_tickets`")
        connection.execSQL("DROP TABLE IF EXISTS `content_articles`")
        connection.execSQL("DROP TABLE IF EXISTS `swap_audits`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_events`")
      }

      // Nothing runs after the tables are first created, so a new database starts with all five
      // tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // This must run on every open so that the tracker can watch the five tables and re-run
      // observing queries such as PendingSyncDao.observePending after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears any FTS sync triggers before a migration runs. No table in this schema is an FTS
      // table, and the shadow table map in createInvalidationTracker is empty to match.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order and returns at the first table whose live schema
      // differs from the expected one. The failure message names that table and prints the
      // expected and found shapes, so only one mismatch is reported per open.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProviderConfigs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the column name, SQL type, not-null flag, primary key position,
        // default value and origin. Here id has position 1 as the sole key column, every other
        // column uses 0, and no column declares a default.
        _columnsProviderConfigs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("hostUuid", TableInfo.Column("hostUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("joinCode", TableInfo.Column("joinCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("shortTag", TableInfo.Column("shortTag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("serviceName", TableInfo.Column("serviceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("locationTag", TableInfo.Column("locationTag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("skillLevel", TableInfo.Column("skillLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("avgServiceMinutes", TableInfo.Column("avgServiceMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("acceptingTickets", TableInfo.Column("acceptingTickets", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("multiDeskEnabled", TableInfo.Column("multiDeskEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("desksJson", TableInfo.Column("desksJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("hotspotSsid", TableInfo.Column("hotspotSsid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("hotspotPassword", TableInfo.Column("hotspotPassword", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("externalApiBaseUrl", TableInfo.Column("externalApiBaseUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("externalWebhookUrl", TableInfo.Column("externalWebhookUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProviderConfigs.put("externalApiToken", TableInfo.Column("externalApiToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected foreign key and index sets are empty, so the live table is expected to have
        // neither.
        val _foreignKeysProviderConfigs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProviderConfigs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProviderConfigs: TableInfo = TableInfo("provider_configs", _columnsProviderConfigs, _foreignKeysProviderConfigs, _indicesProviderConfigs)
        // Reads the actual columns, keys and indices of the table from the open connection, so the
        // comparison below checks the file on disk and not the CREATE statement.
        val _existingProviderConfigs: TableInfo = read(connection, "provider_configs")
        // The first table that does not match ends validation here with a failed result, and the
        // tables after it are not checked.
        if (!_infoProviderConfigs.equals(_existingProviderConfigs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |provider_configs(com.example.data.local.ProviderConfigEntity).
              | Expected:
              |${_infoProviderConfigs}
              | Found:
              |${_existingProviderConfigs}
              """.trimMargin())
        }
        // queue_tickets is checked the same way. Any change to its CREATE statement needs the
        // matching change in this map.
        val _columnsQueueTickets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQueueTickets.put("ticketId", TableInfo.Column("ticketId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("ticketNumber", TableInfo.Column("ticketNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("clientDeviceId", TableInfo.Column("clientDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("positionIndex", TableInfo.Column("positionIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("targetDeskLabel", TableInfo.Column("targetDeskLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("priorityLevel", TableInfo.Column("priorityLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("swapCount", TableInfo.Column("swapCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("joinedAtMs", TableInfo.Column("joinedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag on calledAtMs and completedAtMs must agree with the nullable
        // columns in the CREATE statement. If only one side is changed, validation fails on every
        // open.
        _columnsQueueTickets.put("calledAtMs", TableInfo.Column("calledAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueTickets.put("completedAtMs", TableInfo.Column("completedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueueTickets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueueTickets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueueTickets: TableInfo = TableInfo("queue_tickets", _columnsQueueTickets, _foreignKeysQueueTickets, _indicesQueueTickets)
        val _existingQueueTickets: TableInfo = read(connection, "queue_tickets")
        if (!_infoQueueTickets.equals(_existingQueueTickets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |queue_tickets(com.example.data.local.QueueTicketEntity).
              | Expected:
              |${_infoQueueTickets}
              | Found:
              |${_existingQueueTickets}
              """.trimMargin())
        }
        // content_articles has a single text key column, articleId, at position 1.
        val _columnsContentArticles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContentArticles.put("articleId", TableInfo.Column("articleId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("titleFa", TableInfo.Column("titleFa", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("titleEn", TableInfo.Column("titleEn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("summaryFa", TableInfo.Column("summaryFa", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("summaryEn", TableInfo.Column("summaryEn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("bodyFa", TableInfo.Column("bodyFa", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("bodyEn", TableInfo.Column("bodyEn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("readTimeMinutes", TableInfo.Column("readTimeMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("isBundledOffline", TableInfo.Column("isBundledOffline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentArticles.put("publishedDateLabel", TableInfo.Column("publishedDateLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentArticles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentArticles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContentArticles: TableInfo = TableInfo("content_articles", _columnsContentArticles, _foreignKeysContentArticles, _indicesContentArticles)
        val _existingContentArticles: TableInfo = read(connection, "content_articles")
        if (!_infoContentArticles.equals(_existingContentArticles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |content_articles(com.example.data.local.ContentArticleEntity).
              | Expected:
              |${_infoContentArticles}
              | Found:
              |${_existingContentArticles}
              """.trimMargin())
        }
        // swap_audits is checked with id as key position 1. AUTOINCREMENT does not appear in this
        // map.
        val _columnsSwapAudits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSwapAudits.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSwapAudits.put("winnerName", TableInfo.Column("winnerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSwapAudits.put("loserName", TableInfo.Column("loserName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSwapAudits.put("oldWinnerPos", TableInfo.Column("oldWinnerPos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSwapAudits.put("newWinnerPos", TableInfo.Column("newWinnerPos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSwapAudits.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSwapAudits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSwapAudits: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSwapAudits: TableInfo = TableInfo("swap_audits", _columnsSwapAudits, _foreignKeysSwapAudits, _indicesSwapAudits)
        val _existingSwapAudits: TableInfo = read(connection, "swap_audits")
        if (!_infoSwapAudits.equals(_existingSwapAudits)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |swap_audits(com.example.data.local.SwapAuditEntity).
              | Expected:
              |${_infoSwapAudits}
              | Found:
              |${_existingSwapAudits}
              """.trimMargin())
        }
        // pending_sync_events is the last table checked, so a mismatch here is reported only after
        // the other four tables have passed.
        val _columnsPendingSyncEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncEvents.put("target", TableInfo.Column("target", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncEvents.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncEvents.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncEvents.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSyncEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSyncEvents: TableInfo = TableInfo("pending_sync_events", _columnsPendingSyncEvents, _foreignKeysPendingSyncEvents, _indicesPendingSyncEvents)
        val _existingPendingSyncEvents: TableInfo = read(connection, "pending_sync_events")
        if (!_infoPendingSyncEvents.equals(_existingPendingSyncEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_sync_events(com.example.data.local.PendingSyncEventEntity).
              | Expected:
              |${_infoPendingSyncEvents}
              | Found:
              |${_existingPendingSyncEvents}
              """.trimMargin())
        }
        // Reached only when all five live tables equal their expected shapes.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are registered. The five named tables are tracked, and a write
   * to any of them notifies observers of queries that read it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "provider_configs", "queue_tickets", "content_articles", "swap_audits", "pending_sync_events")
  }

  /**
   * Deletes all rows from the five tables while keeping the tables themselves. The false flag is
   * passed because no table declares foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "provider_configs", "queue_tickets", "content_articles", "swap_audits", "pending_sync_events")
  }

  /**
   * Maps each DAO interface to the converter classes that its implementation reports it needs. The
   * map has one entry per DAO, five in all.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProviderConfigDao::class, ProviderConfigDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueueTicketDao::class, QueueTicketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContentArticleDao::class, ContentArticleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SwapAuditDao::class, SwapAuditDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingSyncDao::class, PendingSyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migration runs when the version changes.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO, so repeated calls get the same instance.
   */
  public override fun providerConfigDao(): ProviderConfigDao = _providerConfigDao.value

  public override fun queueTicketDao(): QueueTicketDao = _queueTicketDao.value

  public override fun contentArticleDao(): ContentArticleDao = _contentArticleDao.value

  public override fun swapAuditDao(): SwapAuditDao = _swapAuditDao.value

  public override fun pendingSyncDao(): PendingSyncDao = _pendingSyncDao.value
}
