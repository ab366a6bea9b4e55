/*
 * Stores queue tickets in the queue_tickets SQLite table and reads them back as QueueTicketEntity
 * objects through Room's connection helpers. Writes go through one shared insert adapter that
 * binds the thirteen entity fields in column order inside a write transaction. Reads prepare a
 * statement, look up each column by name, map every row into an entity, and close the statement in
 * a finally block. observeAllTickets re-runs its query whenever queue_tickets changes, so writes
 * made by upsertTicket, upsertAll or clearAll reach live observers without extra calls.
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
 * Implements QueueTicketDao against one RoomDatabase; every method runs its SQL on a connection
 * that Room hands to the lambda.
 */
internal class QueueTicketDao_Impl(
  __db: RoomDatabase,
) : QueueTicketDao {
  /**
   * The database that all reads, writes and flows use; it is set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsertTicket and upsertAll, so both writes use the same SQL
   * and bind order.
   */
  private val __insertAdapterOfQueueTicketEntity: EntityInsertAdapter<QueueTicketEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfQueueTicketEntity = object : EntityInsertAdapter<QueueTicketEntity>()
        {
      // OR REPLACE means a row that collides on a primary key or unique constraint is deleted and
      // the new row is inserted in its place, so calling the write twice with the same key leaves
      // one row holding the newest values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `queue_tickets` (`ticketId`,`ticketNumber`,`clientDeviceId`,`clientName`,`positionIndex`,`status`,`note`,`targetDeskLabel`,`priorityLevel`,`swapCount`,`joinedAtMs`,`calledAtMs`,`completedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and must follow the column list in createQuery: position 1
      // is ticketId and position 13 is completedAtMs, so adding or reordering a column means
      // changing both places.
      protected override fun bind(statement: SQLiteStatement, entity: QueueTicketEntity) {
        statement.bindText(1, entity.ticketId)
        // Int fields are widened to Long because SQLite stores all integers as 64-bit.
        statement.bindLong(2, entity.ticketNumber.toLong())
        statement.bindText(3, entity.clientDeviceId)
        statement.bindText(4, entity.clientName)
        statement.bindLong(5, entity.positionIndex.toLong())
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.note)
        statement.bindText(8, entity.targetDeskLabel)
        statement.bindLong(9, entity.priorityLevel.toLong())
        statement.bindLong(10, entity.swapCount.toLong())
        statement.bindLong(11, entity.joinedAtMs)
        // A null timestamp is stored as SQL NULL rather than a sentinel number, and the read
        // methods turn it back into null with isNull.
        val _tmpCalledAtMs: Long? = entity.calledAtMs
        if (_tmpCalledAtMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCalledAtMs)
        }
        val _tmpCompletedAtMs: Long? = entity.completedAtMs
        if (_tmpCompletedAtMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpCompletedAtMs)
        }
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection inside a transaction, so the insert
   * commits as a whole or not at all.
   */
  public override suspend fun upsertTicket(ticket: QueueTicketEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueueTicketEntity.insert(_connection, ticket)
  }

  /**
   * All rows go in within a single transaction: if the third of three tickets fails, the first two
   * are rolled back as well, and an empty list writes nothing.
   */
  public override suspend fun upsertAll(tickets: List<QueueTicketEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueueTicketEntity.insert(_connection, tickets)
  }

  /**
   * The Flow runs the query when first collected and again after each committed change to
   * queue_tickets, and each time it emits the full sorted list.
   */
  public override fun observeAllTickets(): Flow<List<QueueTicketEntity>> {
    // Ties in positionIndex are broken by the earlier join time; for example, rows (position 2,
    // joined 500), (1, 300) and (1, 100) come out as (1,100), (1,300), (2,500).
    val _sql: String = "SELECT * FROM queue_tickets ORDER BY positionIndex ASC, joinedAtMs ASC"
    // The array names the tables whose invalidation triggers a new emission, and false means the
    // query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("queue_tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * returns them in table order; a missing
        // column throws here, before any row is read.
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientDeviceId: Int = getColumnIndexOrThrow(_stmt, "clientDeviceId")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "positionIndex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTargetDeskLabel: Int = getColumnIndexOrThrow(_stmt, "targetDeskLabel")
        val _columnIndexOfPriorityLevel: Int = getColumnIndexOrThrow(_stmt, "priorityLevel")
        val _columnIndexOfSwapCount: Int = getColumnIndexOrThrow(_stmt, "swapCount")
        val _columnIndexOfJoinedAtMs: Int = getColumnIndexOrThrow(_stmt, "joinedAtMs")
        val _columnIndexOfCalledAtMs: Int = getColumnIndexOrThrow(_stmt, "calledAtMs")
        val _columnIndexOfCompletedAtMs: Int = getColumnIndexOrThrow(_stmt, "completedAtMs")
        // With no rows the loop never runs, so the caller receives an empty list, not null.
        val _result: MutableList<QueueTicketEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows are used up.
        while (_stmt.step()) {
          val _item: QueueTicketEntity
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpTicketNumber: Int
          _tmpTicketNumber = _stmt.getLong(_columnIndexOfTicketNumber).toInt()
          val _tmpClientDeviceId: String
          _tmpClientDeviceId = _stmt.getText(_columnIndexOfClientDeviceId)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpPositionIndex: Int
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTargetDeskLabel: String
          _tmpTargetDeskLabel = _stmt.getText(_columnIndexOfTargetDeskLabel)
          val _tmpPriorityLevel: Int
          _tmpPriorityLevel = _stmt.getLong(_columnIndexOfPriorityLevel).toInt()
          val _tmpSwapCount: Int
          _tmpSwapCount = _stmt.getLong(_columnIndexOfSwapCount).toInt()
          val _tmpJoinedAtMs: Long
          _tmpJoinedAtMs = _stmt.getLong(_columnIndexOfJoinedAtMs)
          // calledAtMs and completedAtMs are the only nullable columns, so only they are checked
          // with isNull before reading.
          val _tmpCalledAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCalledAtMs)) {
            _tmpCalledAtMs = null
          } else {
            _tmpCalledAtMs = _stmt.getLong(_columnIndexOfCalledAtMs)
          }
          val _tmpCompletedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtMs)) {
            _tmpCompletedAtMs = null
          } else {
            _tmpCompletedAtMs = _stmt.getLong(_columnIndexOfCompletedAtMs)
          }
          // Arguments are passed by position and must match the order of the QueueTicketEntity
          // constructor.
          _item =
              QueueTicketEntity(_tmpTicketId,_tmpTicketNumber,_tmpClientDeviceId,_tmpClientName,_tmpPositionIndex,_tmpStatus,_tmpNote,_tmpTargetDeskLabel,_tmpPriorityLevel,_tmpSwapCount,_tmpJoinedAtMs,_tmpCalledAtMs,_tmpCompletedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Gives the same rows and order as observeAllTickets, but only once, with no later updates.
   */
  public override suspend fun getAllTickets(): List<QueueTicketEntity> {
    val _sql: String = "SELECT * FROM queue_tickets ORDER BY positionIndex ASC, joinedAtMs ASC"
    // The arguments true and false ask for a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientDeviceId: Int = getColumnIndexOrThrow(_stmt, "clientDeviceId")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "positionIndex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTargetDeskLabel: Int = getColumnIndexOrThrow(_stmt, "targetDeskLabel")
        val _columnIndexOfPriorityLevel: Int = getColumnIndexOrThrow(_stmt, "priorityLevel")
        val _columnIndexOfSwapCount: Int = getColumnIndexOrThrow(_stmt, "swapCount")
        val _columnIndexOfJoinedAtMs: Int = getColumnIndexOrThrow(_stmt, "joinedAtMs")
        val _columnIndexOfCalledAtMs: Int = getColumnIndexOrThrow(_stmt, "calledAtMs")
        val _columnIndexOfCompletedAtMs: Int = getColumnIndexOrThrow(_stmt, "completedAtMs")
        val _result: MutableList<QueueTicketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueTicketEntity
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpTicketNumber: Int
          _tmpTicketNumber = _stmt.getLong(_columnIndexOfTicketNumber).toInt()
          val _tmpClientDeviceId: String
          _tmpClientDeviceId = _stmt.getText(_columnIndexOfClientDeviceId)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpPositionIndex: Int
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTargetDeskLabel: String
          _tmpTargetDeskLabel = _stmt.getText(_columnIndexOfTargetDeskLabel)
          val _tmpPriorityLevel: Int
          _tmpPriorityLevel = _stmt.getLong(_columnIndexOfPriorityLevel).toInt()
          val _tmpSwapCount: Int
          _tmpSwapCount = _stmt.getLong(_columnIndexOfSwapCount).toInt()
          val _tmpJoinedAtMs: Long
          _tmpJoinedAtMs = _stmt.getLong(_columnIndexOfJoinedAtMs)
          val _tmpCalledAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCalledAtMs)) {
            _tmpCalledAtMs = null
          } else {
            _tmpCalledAtMs = _stmt.getLong(_columnIndexOfCalledAtMs)
          }
          val _tmpCompletedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtMs)) {
            _tmpCompletedAtMs = null
          } else {
            _tmpCompletedAtMs = _stmt.getLong(_columnIndexOfCompletedAtMs)
          }
          _item =
              QueueTicketEntity(_tmpTicketId,_tmpTicketNumber,_tmpClientDeviceId,_tmpClientName,_tmpPositionIndex,_tmpStatus,_tmpNote,_tmpTargetDeskLabel,_tmpPriorityLevel,_tmpSwapCount,_tmpJoinedAtMs,_tmpCalledAtMs,_tmpCompletedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTicketById(ticketId: String): QueueTicketEntity? {
    // LIMIT 1 stops the query after the first match, so at most one row is mapped.
    val _sql: String = "SELECT * FROM queue_tickets WHERE ticketId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The one placeholder is at index 1, so the ticket id is bound there before the statement
        // runs.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ticketId)
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfTicketNumber: Int = getColumnIndexOrThrow(_stmt, "ticketNumber")
        val _columnIndexOfClientDeviceId: Int = getColumnIndexOrThrow(_stmt, "clientDeviceId")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfPositionIndex: Int = getColumnIndexOrThrow(_stmt, "positionIndex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTargetDeskLabel: Int = getColumnIndexOrThrow(_stmt, "targetDeskLabel")
        val _columnIndexOfPriorityLevel: Int = getColumnIndexOrThrow(_stmt, "priorityLevel")
        val _columnIndexOfSwapCount: Int = getColumnIndexOrThrow(_stmt, "swapCount")
        val _columnIndexOfJoinedAtMs: Int = getColumnIndexOrThrow(_stmt, "joinedAtMs")
        val _columnIndexOfCalledAtMs: Int = getColumnIndexOrThrow(_stmt, "calledAtMs")
        val _columnIndexOfCompletedAtMs: Int = getColumnIndexOrThrow(_stmt, "completedAtMs")
        val _result: QueueTicketEntity?
        if (_stmt.step()) {
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpTicketNumber: Int
          _tmpTicketNumber = _stmt.getLong(_columnIndexOfTicketNumber).toInt()
          val _tmpClientDeviceId: String
          _tmpClientDeviceId = _stmt.getText(_columnIndexOfClientDeviceId)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpPositionIndex: Int
          _tmpPositionIndex = _stmt.getLong(_columnIndexOfPositionIndex).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpTargetDeskLabel: String
          _tmpTargetDeskLabel = _stmt.getText(_columnIndexOfTargetDeskLabel)
          val _tmpPriorityLevel: Int
          _tmpPriorityLevel = _stmt.getLong(_columnIndexOfPriorityLevel).toInt()
          val _tmpSwapCount: Int
          _tmpSwapCount = _stmt.getLong(_columnIndexOfSwapCount).toInt()
          val _tmpJoinedAtMs: Long
          _tmpJoinedAtMs = _stmt.getLong(_columnIndexOfJoinedAtMs)
          val _tmpCalledAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCalledAtMs)) {
            _tmpCalledAtMs = null
          } else {
            _tmpCalledAtMs = _stmt.getLong(_columnIndexOfCalledAtMs)
          }
          val _tmpCompletedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtMs)) {
            _tmpCompletedAtMs = null
          } else {
            _tmpCompletedAtMs = _stmt.getLong(_columnIndexOfCompletedAtMs)
          }
          _result =
              QueueTicketEntity(_tmpTicketId,_tmpTicketNumber,_tmpClientDeviceId,_tmpClientName,_tmpPositionIndex,_tmpStatus,_tmpNote,_tmpTargetDeskLabel,_tmpPriorityLevel,_tmpSwapCount,_tmpJoinedAtMs,_tmpCalledAtMs,_tmpCompletedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest ticketNumber stored; for example, rows numbered 3, 7 and 5 give 7, and an
   * empty table gives 0.
   */
  public override suspend fun getMaxTicketNumber(): Int {
    // MAX over an empty table is NULL, and COALESCE turns that into 0 so the result always fits a
    // non-null Int.
    val _sql: String = "SELECT COALESCE(MAX(ticketNumber), 0) FROM queue_tickets"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query without GROUP BY returns exactly one row, so the value is read from
        // column 0 of that row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          // A fallback that keeps the result at 0 in case step finds no row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every ticket, and any running observeAllTickets flow then emits an empty list.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM queue_tickets"
    // A write connection inside a transaction, as for the upserts, so the table change is seen
    // once the transaction commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so one step runs it and its result is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every column is bound and read as plain text, long or null, so Room
   * needs no type converters for this DAO.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
