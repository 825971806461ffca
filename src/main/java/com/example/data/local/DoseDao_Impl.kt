/*
 * Implements DoseDao against the dose_logs table through the RoomDatabase passed in. Writes run in
 * performSuspending as writable transactions, using an insert adapter and a delete adapter that
 * are built once and reused. List reads are wrapped in createFlow so they re-run whenever
 * dose_logs changes, and the single-dose lookup is a one-shot read. Every read maps a row to
 * DoseLog the same way: it looks columns up by name, turns a NULL scheduleId into null and
 * converts status text through the private when expressions near the end, so stored status values
 * must be exact constant names.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room's runtime sees this class only through the DoseDao interface and the companion below, so
 * every public signature must keep matching that interface.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "NAME_SHADOWING", "ACTUAL_WITHOUT_EXPECT")
public class DoseDao_Impl(
  private val __db: RoomDatabase,
) : DoseDao {
  /**
   * Built once with this DAO and reused by every insertLog call; its SQL and its bind order must
   * change together.
   */
  private val __insertAdapterOfDoseLog: EntityInsertAdapter<DoseLog> = object :
      EntityInsertAdapter<DoseLog>() {
    // As for medications: an id of 0 gets a fresh rowid, and an existing id replaces that log,
    // which is how a second action on the same dose keeps a single log.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `dose_logs` (`id`,`medicationId`,`scheduleId`,`medicationName`,`dosage`,`scheduledEpochMillis`,`actionEpochMillis`,`status`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // Bind positions must follow the column list in createQuery exactly.
    protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
      statement.bindLong(1, entity.id)
      // medicationId is written as given; nothing here checks that a medications row with that id
      // exists.
      statement.bindLong(2, entity.medicationId)
      // A PRN dose has no schedule, so its scheduleId is stored as NULL.
      val _tmpScheduleId: Long? = entity.scheduleId
      if (_tmpScheduleId == null) {
        // bindNull keeps NULL distinct from 0, which the isNull check on the read side relies on.
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpScheduleId)
      }
      statement.bindText(4, entity.medicationName)
      statement.bindText(5, entity.dosage)
      statement.bindLong(6, entity.scheduledEpochMillis)
      statement.bindLong(7, entity.actionEpochMillis)
      // For example, TAKEN is bound as the text TAKEN, and __DoseStatus_stringToEnum turns it back
      // into the constant.
      statement.bindText(8, __DoseStatus_enumToString(entity.status))
      // notes is a NOT NULL column, so a log with no note carries empty text.
      statement.bindText(9, entity.notes)
    }
  }

  /**
   * Only the id identifies the log to delete.
   */
  private val __deleteAdapterOfDoseLog: EntityDeleteOrUpdateAdapter<DoseLog> = object :
      EntityDeleteOrUpdateAdapter<DoseLog>() {
    protected override fun createQuery(): String = "DELETE FROM `dose_logs` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Returns the rowid of the inserted or replaced log.
   */
  public override suspend fun insertLog(log: DoseLog): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDoseLog.insertAndReturnId(_connection, log)
    // When the id is already in the table, REPLACE deletes that row and inserts the new one under
    // the same id, so that id comes back. With id 0, a new rowid is returned.
    _result
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction, as insertLog
   * does. Only the id is bound, so a log object with stale fields still deletes its row, and an id
   * with no row deletes nothing without throwing.
   */
  public override suspend fun deleteLog(log: DoseLog): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfDoseLog.handle(_connection, log)
  }

  /**
   * Newest scheduled time first.
   */
  public override fun getAllLogs(): Flow<List<DoseLog>> {
    val _sql: String = "SELECT * FROM dose_logs ORDER BY scheduledEpochMillis DESC"
    // createFlow runs this block when the Flow is collected and again each time the invalidation
    // tracker sees a write to dose_logs, emitting a fresh list. false means no transaction is
    // opened for the read.
    return createFlow(__db, false, arrayOf("dose_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per run, before stepping, so the column order of
        // SELECT * does not matter; a missing column throws rather than reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationName: Int = getColumnIndexOrThrow(_stmt, "medicationName")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfScheduledEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledEpochMillis")
        val _columnIndexOfActionEpochMillis: Int = getColumnIndexOrThrow(_stmt, "actionEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // Stays empty when no rows match, so an empty table emits an empty list, never null.
        val _result: MutableList<DoseLog> = mutableListOf()
        // step advances one row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          // isNull is checked before getLong because reading NULL as a long gives 0, which would
          // look like a real schedule id.
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpMedicationName: String
          _tmpMedicationName = _stmt.getText(_columnIndexOfMedicationName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpScheduledEpochMillis: Long
          _tmpScheduledEpochMillis = _stmt.getLong(_columnIndexOfScheduledEpochMillis)
          val _tmpActionEpochMillis: Long
          _tmpActionEpochMillis = _stmt.getLong(_columnIndexOfActionEpochMillis)
          val _tmpStatus: DoseStatus
          // Status text with no matching constant throws here, and the exception ends this run of
          // the query, so no list is emitted for it.
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // Arguments are positional, so they must follow DoseLog's constructor order if its
          // parameters are reordered.
          _item = DoseLog(_tmpId,_tmpMedicationId,_tmpScheduleId,_tmpMedicationName,_tmpDosage,_tmpScheduledEpochMillis,_tmpActionEpochMillis,_tmpStatus,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a conversion throws partway through the
        // rows.
        _stmt.close()
      }
    }
  }

  /**
   * BETWEEN includes both ends, so endOfDay is the day's last millisecond.
   */
  public override fun getLogsForDay(startOfDay: Long, endOfDay: Long): Flow<List<DoseLog>> {
    // The two ? placeholders fill in order: startOfDay binds to position 1 and endOfDay to
    // position 2. If startOfDay is greater than endOfDay, BETWEEN matches nothing and the list is
    // empty.
    val _sql: String = "SELECT * FROM dose_logs WHERE scheduledEpochMillis BETWEEN ? AND ? ORDER BY scheduledEpochMillis DESC"
    // Re-runs on any write to dose_logs, including writes to logs outside the requested range.
    return createFlow(__db, false, arrayOf("dose_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter positions start at 1, matching SQLite's numbering of ? placeholders.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startOfDay)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endOfDay)
        // From here on the row mapping is the same as in getAllLogs, including the NULL check on
        // scheduleId and the status conversion.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationName: Int = getColumnIndexOrThrow(_stmt, "medicationName")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfScheduledEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledEpochMillis")
        val _columnIndexOfActionEpochMillis: Int = getColumnIndexOrThrow(_stmt, "actionEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpMedicationName: String
          _tmpMedicationName = _stmt.getText(_columnIndexOfMedicationName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpScheduledEpochMillis: Long
          _tmpScheduledEpochMillis = _stmt.getLong(_columnIndexOfScheduledEpochMillis)
          val _tmpActionEpochMillis: Long
          _tmpActionEpochMillis = _stmt.getLong(_columnIndexOfActionEpochMillis)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = DoseLog(_tmpId,_tmpMedicationId,_tmpScheduleId,_tmpMedicationName,_tmpDosage,_tmpScheduledEpochMillis,_tmpActionEpochMillis,_tmpStatus,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest scheduled time first. An unknown medicationId gives an empty list.
   */
  public override fun getLogsForMedication(medicationId: Long): Flow<List<DoseLog>> {
    val _sql: String = "SELECT * FROM dose_logs WHERE medicationId = ? ORDER BY scheduledEpochMillis DESC"
    // The tracker watches the whole table, so a change to another medication's logs also re-runs
    // this query.
    return createFlow(__db, false, arrayOf("dose_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medicationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationName: Int = getColumnIndexOrThrow(_stmt, "medicationName")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfScheduledEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledEpochMillis")
        val _columnIndexOfActionEpochMillis: Int = getColumnIndexOrThrow(_stmt, "actionEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpMedicationName: String
          _tmpMedicationName = _stmt.getText(_columnIndexOfMedicationName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpScheduledEpochMillis: Long
          _tmpScheduledEpochMillis = _stmt.getLong(_columnIndexOfScheduledEpochMillis)
          val _tmpActionEpochMillis: Long
          _tmpActionEpochMillis = _stmt.getLong(_columnIndexOfActionEpochMillis)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = DoseLog(_tmpId,_tmpMedicationId,_tmpScheduleId,_tmpMedicationName,_tmpDosage,_tmpScheduledEpochMillis,_tmpActionEpochMillis,_tmpStatus,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the log for one medication at one scheduled time, or null when none is recorded yet.
   */
  public override suspend fun getLogForDose(medicationId: Long, scheduledEpochMillis: Long): DoseLog? {
    val _sql: String = "SELECT * FROM dose_logs WHERE medicationId = ? AND scheduledEpochMillis = ? LIMIT 1"
    // The arguments true, false ask for a read-only connection with no transaction. The query runs
    // once when called and is not observed afterwards.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both values must match exactly; a scheduled time off by one millisecond finds no log.
        _stmt.bindLong(_argIndex, medicationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, scheduledEpochMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfMedicationName: Int = getColumnIndexOrThrow(_stmt, "medicationName")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfScheduledEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledEpochMillis")
        val _columnIndexOfActionEpochMillis: Int = getColumnIndexOrThrow(_stmt, "actionEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: DoseLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpMedicationName: String
          _tmpMedicationName = _stmt.getText(_columnIndexOfMedicationName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpScheduledEpochMillis: Long
          _tmpScheduledEpochMillis = _stmt.getLong(_columnIndexOfScheduledEpochMillis)
          val _tmpActionEpochMillis: Long
          _tmpActionEpochMillis = _stmt.getLong(_columnIndexOfActionEpochMillis)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _result = DoseLog(_tmpId,_tmpMedicationId,_tmpScheduleId,_tmpMedicationName,_tmpDosage,_tmpScheduledEpochMillis,_tmpActionEpochMillis,_tmpStatus,_tmpNotes)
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
   * Removes every log in one statement inside a writable transaction. Medications and schedules
   * stay, and open log Flows re-run and emit an empty list.
   */
  public override suspend fun deleteAllLogs(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM dose_logs"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE returns no rows, so a single step executes it in full.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each DoseStatus is stored under its exact constant name.
   */
  private fun __DoseStatus_enumToString(_value: DoseStatus): String = when (_value) {
    // The when has no else, so adding a DoseStatus constant stops this from compiling until a case
    // is added. The reverse mapping has an else, so it would instead throw when it reads the new
    // name.
    DoseStatus.PENDING -> "PENDING"
    DoseStatus.TAKEN -> "TAKEN"
    DoseStatus.SKIPPED -> "SKIPPED"
    DoseStatus.SNOOZED -> "SNOOZED"
    DoseStatus.MISSED -> "MISSED"
  }

  /**
   * Any stored text not listed here makes the whole read throw IllegalArgumentException.
   */
  private fun __DoseStatus_stringToEnum(_value: String): DoseStatus = when (_value) {
    "PENDING" -> DoseStatus.PENDING
    "TAKEN" -> DoseStatus.TAKEN
    "SKIPPED" -> DoseStatus.SKIPPED
    "SNOOZED" -> DoseStatus.SNOOZED
    "MISSED" -> DoseStatus.MISSED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Returns an empty list, so AppDatabase_Impl registers no type converters for DoseDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
