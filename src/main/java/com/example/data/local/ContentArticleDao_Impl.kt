/*
 * Implements ContentArticleDao by running SQL directly over SQLite statements on the given
 * RoomDatabase. The constructor builds one insert adapter that binds an entity's eleven fields to
 * an INSERT OR REPLACE statement, and upsertAll runs it inside a write transaction.
 * observeArticles returns a Flow that reruns its query whenever content_articles changes and maps
 * each row back into an entity by column name. count runs a read-only query and returns its single
 * value.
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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:blank-line-between-when-conditions", "DEPRECATION", "ConstPropertyName", "ArrayInDataClass", "CanBeVal", "FunctionName", "CascadeIf", "LocalVariableName", "ClassName", "ReplaceGetOrSet", "RedundantVisibilityModifier", "LocalVariableName", "RedundantExplicitType", "SpellCheckingInspection", "LocalVariableName")
public class ContentArticleDao_Impl(
  __db: RoomDatabase,
) : ContentArticleDao {
  /**
   * The database that the insert adapter and every query run against, assigned in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfContentArticleEntity: EntityInsertAdapter<ContentArticleEntity>
  init {
    this.__db = __db
    // Reused by every upsertAll call; the column order in createQuery must match the bind indexes
    // below.
    this.__insertAdapterOfContentArticleEntity = object : EntityInsertAdapter<ContentArticleEntity>() {
      // OR REPLACE removes any existing row with the same articleId before inserting, so a
      // repeated ID within one list keeps the last entry.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `content_articles` (`articleId`,`titleFa`,`titleEn`,`summaryFa`,`summaryEn`,`bodyFa`,`bodyEn`,`category`,`readTimeMinutes`,`isBundledOffline`,`publishedDateLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentArticleEntity) {
        statement.bindText(1, entity.articleId)
        statement.bindText(2, entity.titleFa)
        statement.bindText(3, entity.titleEn)
        statement.bindText(4, entity.summaryFa)
        statement.bindText(5, entity.summaryEn)
        statement.bindText(6, entity.bodyFa)
        statement.bindText(7, entity.bodyEn)
        statement.bindText(8, entity.category)
        statement.bindLong(9, entity.readTimeMinutes.toLong())
        // Booleans are stored as integers, with true as 1 and false as 0, which is why the sort in
        // observeArticles puts non-bundled rows first.
        val _tmp: Int = if (entity.isBundledOffline) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.publishedDateLabel)
      }
    }
  }

  /**
   * The false/true flags ask for a writable connection inside a transaction, so the list is
   * written as one unit.
   */
  public override suspend fun upsertAll(articles: List<ContentArticleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentArticleEntity.insert(_connection, articles)
  }

  public override fun observeArticles(): Flow<List<ContentArticleEntity>> {
    val _sql: String = "SELECT * FROM content_articles ORDER BY isBundledOffline ASC, readTimeMinutes ASC"
    // Listing content_articles as the observed table makes Room rerun this block and emit a fresh
    // list after writes to that table, including upsertAll.
    return createFlow(__db, false, arrayOf("content_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query rather than once per row, and a missing
        // column throws instead of reading the wrong field.
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfTitleFa: Int = getColumnIndexOrThrow(_stmt, "titleFa")
        val _columnIndexOfTitleEn: Int = getColumnIndexOrThrow(_stmt, "titleEn")
        val _columnIndexOfSummaryFa: Int = getColumnIndexOrThrow(_stmt, "summaryFa")
        val _columnIndexOfSummaryEn: Int = getColumnIndexOrThrow(_stmt, "summaryEn")
        val _columnIndexOfBodyFa: Int = getColumnIndexOrThrow(_stmt, "bodyFa")
        val _columnIndexOfBodyEn: Int = getColumnIndexOrThrow(_stmt, "bodyEn")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfReadTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "readTimeMinutes")
        val _columnIndexOfIsBundledOffline: Int = getColumnIndexOrThrow(_stmt, "isBundledOffline")
        val _columnIndexOfPublishedDateLabel: Int = getColumnIndexOrThrow(_stmt, "publishedDateLabel")
        val _result: MutableList<ContentArticleEntity> = mutableListOf()
        // step moves one row at a time, and an empty table skips the loop and emits an empty list.
        while (_stmt.step()) {
          val _item: ContentArticleEntity
          val _tmpArticleId: String
          _tmpArticleId = _stmt.getText(_columnIndexOfArticleId)
          val _tmpTitleFa: String
          _tmpTitleFa = _stmt.getText(_columnIndexOfTitleFa)
          val _tmpTitleEn: String
          _tmpTitleEn = _stmt.getText(_columnIndexOfTitleEn)
          val _tmpSummaryFa: String
          _tmpSummaryFa = _stmt.getText(_columnIndexOfSummaryFa)
          val _tmpSummaryEn: String
          _tmpSummaryEn = _stmt.getText(_columnIndexOfSummaryEn)
          val _tmpBodyFa: String
          _tmpBodyFa = _stmt.getText(_columnIndexOfBodyFa)
          val _tmpBodyEn: String
          _tmpBodyEn = _stmt.getText(_columnIndexOfBodyEn)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpReadTimeMinutes: Int
          _tmpReadTimeMinutes = _stmt.getLong(_columnIndexOfReadTimeMinutes).toInt()
          val _tmpIsBundledOffline: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsBundledOffline).toInt()
          _tmpIsBundledOffline = _tmp != 0
          val _tmpPublishedDateLabel: String
          _tmpPublishedDateLabel = _stmt.getText(_columnIndexOfPublishedDateLabel)
          _item = ContentArticleEntity(_tmpArticleId,_tmpTitleFa,_tmpTitleEn,_tmpSummaryFa,_tmpSummaryEn,_tmpBodyFa,_tmpBodyEn,_tmpCategory,_tmpReadTimeMinutes,_tmpIsBundledOffline,_tmpPublishedDateLabel)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM content_articles"
    // The true/false flags ask for a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row, and the 0 branch covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
