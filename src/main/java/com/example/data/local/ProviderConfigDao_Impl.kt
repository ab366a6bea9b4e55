/*
 * Implements ProviderConfigDao against a RoomDatabase by writing the SQL and column mapping by
 * hand. saveConfig binds every field of a ProviderConfigEntity into an INSERT OR REPLACE
 * statement. observeConfig and getConfig run the same single-row SELECT and map the result column
 * by column back into the entity, returning null when no row with id 1 exists. observeConfig wraps
 * that query in a flow that re-runs whenever the provider_configs table changes, so a saveConfig
 * call is reflected in active collectors. Booleans are stored as 0 or 1 integers and converted in
 * both directions.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ProviderConfigDao_Impl(
  __db: RoomDatabase,
) : ProviderConfigDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every saveConfig call. It pairs the insert SQL with the
   * field binding below.
   */
  private val __insertAdapterOfProviderConfigEntity: EntityInsertAdapter<ProviderConfigEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProviderConfigEntity = object : EntityInsertAdapter<ProviderConfigEntity>() {
      // OR REPLACE turns the insert into an upsert keyed on id: saving a second config with id 1
      // overwrites the first instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `provider_configs` (`id`,`hostUuid`,`joinCode`,`shortTag`,`serviceName`,`category`,`locationTag`,`skillLevel`,`avgServiceMinutes`,`acceptingTickets`,`multiDeskEnabled`,`desksJson`,`hotspotSsid`,`hotspotPassword`,`externalApiBaseUrl`,`externalWebhookUrl`,`externalApiToken`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and must follow the column order in the SQL above. Adding
      // or reordering a column means updating both the SQL and these binds together.
      protected override fun bind(statement: SQLiteStatement, entity: ProviderConfigEntity) {
        // The Int id and avgServiceMinutes are widened to Long, because the statement binds
        // integers only as Long.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.hostUuid)
        statement.bindText(3, entity.joinCode)
        statement.bindText(4, entity.shortTag)
        statement.bindText(5, entity.serviceName)
        statement.bindText(6, entity.category)
        statement.bindText(7, entity.locationTag)
        statement.bindText(8, entity.skillLevel)
        statement.bindLong(9, entity.avgServiceMinutes.toLong())
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The reads below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.acceptingTickets) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.multiDeskEnabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindText(12, entity.desksJson)
        statement.bindText(13, entity.hotspotSsid)
        statement.bindText(14, entity.hotspotPassword)
        statement.bindText(15, entity.externalApiBaseUrl)
        statement.bindText(16, entity.externalWebhookUrl)
        statement.bindText(17, entity.externalApiToken)
      }
    }
  }

  /**
   * The first flag false marks this as a write, and the second flag true runs the insert inside a
   * transaction. The call suspends until the row is committed.
   */
  public override suspend fun saveConfig(config: ProviderConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProviderConfigEntity.insert(_connection, config)
  }

  /**
   * Unlike getConfig, the query is not run here; it runs each time the returned flow is collected
   * and again after every change to provider_configs.
   */
  public override fun observeConfig(): Flow<ProviderConfigEntity?> {
    val _sql: String = "SELECT * FROM provider_configs WHERE id = 1 LIMIT 1"
    // The table-name array determines which writes trigger a re-query. A change to any row of
    // provider_configs, not only id 1, makes the flow emit again.
    return createFlow(__db, false, arrayOf("provider_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than position. If the table lacks any of these
        // columns, the lookup throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostUuid: Int = getColumnIndexOrThrow(_stmt, "hostUuid")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfShortTag: Int = getColumnIndexOrThrow(_stmt, "shortTag")
        val _columnIndexOfServiceName: Int = getColumnIndexOrThrow(_stmt, "serviceName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfSkillLevel: Int = getColumnIndexOrThrow(_stmt, "skillLevel")
        val _columnIndexOfAvgServiceMinutes: Int = getColumnIndexOrThrow(_stmt, "avgServiceMinutes")
        val _columnIndexOfAcceptingTickets: Int = getColumnIndexOrThrow(_stmt, "acceptingTickets")
        val _columnIndexOfMultiDeskEnabled: Int = getColumnIndexOrThrow(_stmt, "multiDeskEnabled")
        val _columnIndexOfDesksJson: Int = getColumnIndexOrThrow(_stmt, "desksJson")
        val _columnIndexOfHotspotSsid: Int = getColumnIndexOrThrow(_stmt, "hotspotSsid")
        val _columnIndexOfHotspotPassword: Int = getColumnIndexOrThrow(_stmt, "hotspotPassword")
        val _columnIndexOfExternalApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "externalApiBaseUrl")
        val _columnIndexOfExternalWebhookUrl: Int = getColumnIndexOrThrow(_stmt, "externalWebhookUrl")
        val _columnIndexOfExternalApiToken: Int = getColumnIndexOrThrow(_stmt, "externalApiToken")
        val _result: ProviderConfigEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The stored integer is read as Long and narrowed to Int. Values beyond the Int range
          // would wrap, but ids and minutes written by saveConfig come from Ints.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpHostUuid: String
          _tmpHostUuid = _stmt.getText(_columnIndexOfHostUuid)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpShortTag: String
          _tmpShortTag = _stmt.getText(_columnIndexOfShortTag)
          val _tmpServiceName: String
          _tmpServiceName = _stmt.getText(_columnIndexOfServiceName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpSkillLevel: String
          _tmpSkillLevel = _stmt.getText(_columnIndexOfSkillLevel)
          val _tmpAvgServiceMinutes: Int
          _tmpAvgServiceMinutes = _stmt.getLong(_columnIndexOfAvgServiceMinutes).toInt()
          val _tmpAcceptingTickets: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAcceptingTickets).toInt()
          // Any nonzero stored value maps to true, matching the 1/0 encoding used in bind.
          _tmpAcceptingTickets = _tmp != 0
          val _tmpMultiDeskEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMultiDeskEnabled).toInt()
          _tmpMultiDeskEnabled = _tmp_1 != 0
          val _tmpDesksJson: String
          _tmpDesksJson = _stmt.getText(_columnIndexOfDesksJson)
          val _tmpHotspotSsid: String
          _tmpHotspotSsid = _stmt.getText(_columnIndexOfHotspotSsid)
          val _tmpHotspotPassword: String
          _tmpHotspotPassword = _stmt.getText(_columnIndexOfHotspotPassword)
          val _tmpExternalApiBaseUrl: String
          _tmpExternalApiBaseUrl = _stmt.getText(_columnIndexOfExternalApiBaseUrl)
          val _tmpExternalWebhookUrl: String
          _tmpExternalWebhookUrl = _stmt.getText(_columnIndexOfExternalWebhookUrl)
          val _tmpExternalApiToken: String
          _tmpExternalApiToken = _stmt.getText(_columnIndexOfExternalApiToken)
          _result = ProviderConfigEntity(
              id = _tmpId,
              hostUuid = _tmpHostUuid,
              joinCode = _tmpJoinCode,
              shortTag = _tmpShortTag,
              serviceName = _tmpServiceName,
              category = _tmpCategory,
              locationTag = _tmpLocationTag,
              skillLevel = _tmpSkillLevel,
              avgServiceMinutes = _tmpAvgServiceMinutes,
              acceptingTickets = _tmpAcceptingTickets,
              multiDeskEnabled = _tmpMultiDeskEnabled,
              desksJson = _tmpDesksJson,
              hotspotSsid = _tmpHotspotSsid,
              hotspotPassword = _tmpHotspotPassword,
              externalApiBaseUrl = _tmpExternalApiBaseUrl,
              externalWebhookUrl = _tmpExternalWebhookUrl,
              externalApiToken = _tmpExternalApiToken,
          )
        } else {
          // Emitted when no row has id 1, for example before the first saveConfig.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or read throws partway
        // through.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the query once and returns the current row, with no further updates.
   */
  public override suspend fun getConfig(): ProviderConfigEntity? {
    val _sql: String = "SELECT * FROM provider_configs WHERE id = 1 LIMIT 1"
    // The first flag true marks this as read-only, and the second flag false skips the
    // transaction, since only one SELECT runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This mapping repeats observeConfig column for column. A schema change must be applied to
        // both methods identically.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostUuid: Int = getColumnIndexOrThrow(_stmt, "hostUuid")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfShortTag: Int = getColumnIndexOrThrow(_stmt, "shortTag")
        val _columnIndexOfServiceName: Int = getColumnIndexOrThrow(_stmt, "serviceName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfSkillLevel: Int = getColumnIndexOrThrow(_stmt, "skillLevel")
        val _columnIndexOfAvgServiceMinutes: Int = getColumnIndexOrThrow(_stmt, "avgServiceMinutes")
        val _columnIndexOfAcceptingTickets: Int = getColumnIndexOrThrow(_stmt, "acceptingTickets")
        val _columnIndexOfMultiDeskEnabled: Int = getColumnIndexOrThrow(_stmt, "multiDeskEnabled")
        val _columnIndexOfDesksJson: Int = getColumnIndexOrThrow(_stmt, "desksJson")
        val _columnIndexOfHotspotSsid: Int = getColumnIndexOrThrow(_stmt, "hotspotSsid")
        val _columnIndexOfHotspotPassword: Int = getColumnIndexOrThrow(_stmt, "hotspotPassword")
        val _columnIndexOfExternalApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "externalApiBaseUrl")
        val _columnIndexOfExternalWebhookUrl: Int = getColumnIndexOrThrow(_stmt, "externalWebhookUrl")
        val _columnIndexOfExternalApiToken: Int = getColumnIndexOrThrow(_stmt, "externalApiToken")
        val _result: ProviderConfigEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpHostUuid: String
          _tmpHostUuid = _stmt.getText(_columnIndexOfHostUuid)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpShortTag: String
          _tmpShortTag = _stmt.getText(_columnIndexOfShortTag)
          val _tmpServiceName: String
          _tmpServiceName = _stmt.getText(_columnIndexOfServiceName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpSkillLevel: String
          _tmpSkillLevel = _stmt.getText(_columnIndexOfSkillLevel)
          val _tmpAvgServiceMinutes: Int
          _tmpAvgServiceMinutes = _stmt.getLong(_columnIndexOfAvgServiceMinutes).toInt()
          val _tmpAcceptingTickets: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAcceptingTickets).toInt()
          // Nonzero means true, the same conversion as in observeConfig.
          _tmpAcceptingTickets = _tmp != 0
          val _tmpMultiDeskEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMultiDeskEnabled).toInt()
          _tmpMultiDeskEnabled = _tmp_1 != 0
          val _tmpDesksJson: String
          _tmpDesksJson = _stmt.getText(_columnIndexOfDesksJson)
          val _tmpHotspotSsid: String
          _tmpHotspotSsid = _stmt.getText(_columnIndexOfHotspotSsid)
          val _tmpHotspotPassword: String
          _tmpHotspotPassword = _stmt.getText(_columnIndexOfHotspotPassword)
          val _tmpExternalApiBaseUrl: String
          _tmpExternalApiBaseUrl = _stmt.getText(_columnIndexOfExternalApiBaseUrl)
          val _tmpExternalWebhookUrl: String
          _tmpExternalWebhookUrl = _stmt.getText(_columnIndexOfExternalWebhookUrl)
          val _tmpExternalApiToken: String
          _tmpExternalApiToken = _stmt.getText(_columnIndexOfExternalApiToken)
          _result = ProviderConfigEntity(
              id = _tmpId,
              hostUuid = _tmpHostUuid,
              joinCode = _tmpJoinCode,
              shortTag = _tmpShortTag,
              serviceName = _tmpServiceName,
              category = _tmpCategory,
              locationTag = _tmpLocationTag,
              skillLevel = _tmpSkillLevel,
              avgServiceMinutes = _tmpAvgServiceMinutes,
              acceptingTickets = _tmpAcceptingTickets,
              multiDeskEnabled = _tmpMultiDeskEnabled,
              desksJson = _tmpDesksJson,
              hotspotSsid = _tmpHotspotSsid,
              hotspotPassword = _tmpHotspotPassword,
              externalApiBaseUrl = _tmpExternalApiBaseUrl,
              externalWebhookUrl = _tmpExternalWebhookUrl,
              externalApiToken = _tmpExternalApiToken,
          )
        } else {
          // Returned, for example, before any config has been saved.
          _result = null
        }
        _result
      } finally {
        // Closed on both the success and the exception path.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to Long, Int, Boolean or String without
     * a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
