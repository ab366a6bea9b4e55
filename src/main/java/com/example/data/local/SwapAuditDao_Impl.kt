/*
 * Stores swap audits, each naming a winner and a loser with the winner's old and new positions and
 * a timestamp. insert writes one row inside a write transaction, and observeRecentSwaps re-runs
 * its query after every change to swap_audits, emitting the full re-sorted list each time. Both go
 * through Room's SQLite driver API, mapping columns by name.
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
 * Room DAO for swap_audits. Audits are only inserted and listed, newest first.
 */
public class SwapAuditDao_Impl(
  __db: RoomDatabase,
) : SwapAuditDao {
  /**
   * Database every statement here runs against; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insert.
   */
  private val __insertAdapterOfSwapAuditEntity: EntityInsertAdapter<SwapAuditEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSwapAuditEntity = object : EntityInsertAdapter<SwapAuditEntity>() {
      // nullif turns the default id 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `swap_audits` (`id`,`winnerName`,`loserName`,`oldWinnerPos`,`newWinnerPos`,`timestampMs`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Positions are Int in the entity and bound as Long, as SQLite integers require.
      protected override fun bind(statement: SQLiteStatement, entity: SwapAuditEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.winnerName)
        statement.bindText(3, entity.loserName)
        statement.bindLong(4, entity.oldWinnerPos.toLong())
        statement.bindLong(5, entity.newWinnerPos.toLong())
        statement.bindLong(6, entity.timestampMs)
      }
    }
  }

  /**
   * OR ABORT means an entity carrying a nonzero id that already exists makes the insert fail with
   * a constraint error instead of replacing the row, unlike the OR REPLACE outbox insert.
   */
  public override suspend fun insert(entry: SwapAuditEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSwapAuditEntity.insert(_connection, entry)
  }

  public override fun observeRecentSwaps(): Flow<List<SwapAuditEntity>> {
    // Newest first; audits stamped in the same millisecond list the later insert first.
    val _sql: String = "SELECT * FROM swap_audits ORDER BY timestampMs DESC, id DESC"
    // No LIMIT is applied, so every stored audit is read and emitted on each change to the table.
    return createFlow(__db, false, arrayOf("swap_audits")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWinnerName: Int = getColumnIndexOrThrow(_stmt, "winnerName")
        val _columnIndexOfLoserName: Int = getColumnIndexOrThrow(_stmt, "loserName")
        val _columnIndexOfOldWinnerPos: Int = getColumnIndexOrThrow(_stmt, "oldWinnerPos")
        val _columnIndexOfNewWinnerPos: Int = getColumnIndexOrThrow(_stmt, "newWinnerPos")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestampMs")
        val _result: MutableList<SwapAuditEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SwapAuditEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWinnerName: String
          _tmpWinnerName = _stmt.getText(_columnIndexOfWinnerName)
          val _tmpLoserName: String
          _tmpLoserName = _stmt.getText(_columnIndexOfLoserName)
          val _tmpOldWinnerPos: Int
          // Positions come back as Long and are narrowed to Int to match the entity.
          _tmpOldWinnerPos = _stmt.getLong(_columnIndexOfOldWinnerPos).toInt()
          val _tmpNewWinnerPos: Int
          _tmpNewWinnerPos = _stmt.getLong(_columnIndexOfNewWinnerPos).toInt()
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          _item = SwapAuditEntity(_tmpId,_tmpWinnerName,_tmpLoserName,_tmpOldWinnerPos,_tmpNewWinnerPos,_tmpTimestampMs)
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
     * No type converters are needed, since every column is a plain Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
