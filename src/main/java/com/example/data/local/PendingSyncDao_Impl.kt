/*
 * Reads and writes rows of the pending_sync_events table through Room's SQLite driver API. Writes
 * run through performSuspending as write transactions, and reads map each row to a
 * PendingSyncEventEntity by looking up columns by name. getPending returns a one-time list, while
 * observePending re-runs the same oldest-first query whenever Room reports a change to the table,
 * so every enqueue, deleteById or incrementRetry pushes a fresh list to its collectors. deleteById
 * and incrementRetry address rows by the id SQLite assigned on enqueue.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the pending_sync_events outbox.
 */
public class PendingSyncDao_Impl(
  __db: RoomDatabase,
) : PendingSyncDao {
  /**
   * Database that every statement here runs against; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every enqueue call.
   */
  private val __insertAdapterOfPendingSyncEventEntity: EntityInsertAdapter<PendingSyncEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingSyncEventEntity = object : EntityInsertAdapter<PendingSyncEventEntity>() {
      // nullif turns the default id 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_sync_events` (`id`,`target`,`eventType`,`payloadJson`,`retryCount`,`createdAtMs`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameters follow the column order of the INSERT. With OR REPLACE, an entity whose nonzero
      // id already exists overwrites that row, retryCount included, instead of adding a new one.
      protected override fun bind(statement: SQLiteStatement, entity: PendingSyncEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.target)
        statement.bindText(3, entity.eventType)
        statement.bindText(4, entity.payloadJson)
        // The Int count is widened to Long because SQLite integers bind as Long.
        statement.bindLong(5, entity.retryCount.toLong())
        statement.bindLong(6, entity.createdAtMs)
      }
    }
  }

  /**
   * The flags ask for a write (not read-only) inside a transaction, so the insert either fully
   * lands or not at all.
   */
  public override suspend fun enqueue(event: PendingSyncEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSyncEventEntity.insert(_connection, event)
  }

  /**
   * Oldest first by createdAtMs; two events with the same createdAtMs have no defined order
   * between them, since the query sorts by that column alone.
   */
  public override suspend fun getPending(): List<PendingSyncEventEntity> {
    val _sql: String = "SELECT * FROM pending_sync_events ORDER BY createdAtMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once, before stepping, so the column order of SELECT * does
        // not matter; a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<PendingSyncEventEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: PendingSyncEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTarget: String
          _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRetryCount: Int
          // Read back as Long and narrowed to Int, matching the entity field.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item = PendingSyncEventEntity(_tmpId,_tmpTarget,_tmpEventType,_tmpPayloadJson,_tmpRetryCount,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * The listed table name is what Room watches: after each committed change to pending_sync_events
   * the block runs again and emits the whole re-read list. The false flag runs the read outside a
   * transaction.
   */
  public override fun observePending(): Flow<List<PendingSyncEventEntity>> {
    val _sql: String = "SELECT * FROM pending_sync_events ORDER BY createdAtMs ASC"
    return createFlow(__db, false, arrayOf("pending_sync_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<PendingSyncEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSyncEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTarget: String
          _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item = PendingSyncEventEntity(_tmpId,_tmpTarget,_tmpEventType,_tmpPayloadJson,_tmpRetryCount,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM pending_sync_events WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // One step executes the DELETE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The increment is done in one SQL statement rather than read and rewritten in Kotlin; for
   * example a retryCount of 2 becomes 3. An unknown id changes nothing.
   */
  public override suspend fun incrementRetry(id: Long) {
    val _sql: String = "UPDATE pending_sync_events SET retryCount = retryCount + 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column is a plain Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
