/*
 * Implements MedicationDao on a RoomDatabase with explicit SQL against two tables, medications and
 * medication_schedules. Writes go through four adapters created once per instance, or through
 * short one-statement methods. Each write is wrapped in performSuspending as a write transaction.
 * Reads find every column of the medications and schedules queries by name, then narrow integers
 * to Int or Boolean and turn text into enums with the private converters near the end. Queries
 * that pair medications with schedules read the medication rows twice, with the relationship
 * helper filling each id's schedule list between the two passes.
 */
package com.example.data.local

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.DoseInstruction
import com.example.data.model.Medication
import com.example.data.model.MedicationForm
import com.example.data.model.MedicationSchedule
import com.example.data.model.MedicationWithSchedules
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method shares the one database passed in. The adapter fields are built once with the
 * instance and reused by every call, each call binding a new entity into the adapter's statement.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "NAME_SHADOWING", "ACTUAL_WITHOUT_EXPECT")
public class MedicationDao_Impl(
  private val __db: RoomDatabase,
) : MedicationDao {
  /**
   * Writes a full medication row, with enum fields stored as their constant names through the
   * converters below and both flags stored as 1 or 0. Because of OR REPLACE, a row whose key
   * already exists is replaced rather than rejected.
   */
  private val __insertAdapterOfMedication: EntityInsertAdapter<Medication> = object :
      EntityInsertAdapter<Medication>() {
    // nullif turns an id of 0 into NULL so the database assigns the key. A Medication with id 0
    // gets a new key, while one with id 7 replaces row 7 if it exists.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `medications` (`id`,`name`,`dosage`,`form`,`instructions`,`colorHex`,`purpose`,`doctorName`,`rxNumber`,`pharmacyContact`,`totalStock`,`refillThreshold`,`pillsPerDose`,`refillAlertEnabled`,`isActive`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Bind positions 1 to 16 must follow the column order in createQuery. Reordering either side
    // writes values into the wrong columns without any error.
    protected override fun bind(statement: SQLiteStatement, entity: Medication) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.dosage)
      statement.bindText(4, __MedicationForm_enumToString(entity.form))
      statement.bindText(5, __DoseInstruction_enumToString(entity.instructions))
      statement.bindText(6, entity.colorHex)
      statement.bindText(7, entity.purpose)
      statement.bindText(8, entity.doctorName)
      statement.bindText(9, entity.rxNumber)
      statement.bindText(10, entity.pharmacyContact)
      // Int counts are widened to Long for binding, and the read paths narrow them back with
      // toInt, so values in Int range come back unchanged.
      statement.bindLong(11, entity.totalStock.toLong())
      statement.bindLong(12, entity.refillThreshold.toLong())
      statement.bindLong(13, entity.pillsPerDose.toLong())
      statement.bindLong(14, if (entity.refillAlertEnabled) 1L else 0L)
      statement.bindLong(15, if (entity.isActive) 1L else 0L)
      statement.bindLong(16, entity.createdAt)
    }
  }

  /**
   * Uses the same scheme as the medication insert: an id of 0 becomes NULL and a new key is
   * assigned, an existing id is overwritten, and the enabled flag is stored as 1 or 0.
   */
  private val __insertAdapterOfMedicationSchedule: EntityInsertAdapter<MedicationSchedule> = object :
      EntityInsertAdapter<MedicationSchedule>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `medication_schedules` (`id`,`medicationId`,`timeHour`,`timeMinute`,`doseAmount`,`daysOfWeek`,`isEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    // medicationId is bound as given; nothing in this adapter checks that a medication with that
    // id exists.
    protected override fun bind(statement: SQLiteStatement, entity: MedicationSchedule) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.medicationId)
      statement.bindLong(3, entity.timeHour.toLong())
      statement.bindLong(4, entity.timeMinute.toLong())
      statement.bindText(5, entity.doseAmount)
      statement.bindText(6, entity.daysOfWeek)
      statement.bindLong(7, if (entity.isEnabled) 1L else 0L)
    }
  }

  /**
   * Deletes by primary key alone, so only entity.id is read and the other fields of the passed
   * Medication play no part.
   */
  private val __deleteAdapterOfMedication: EntityDeleteOrUpdateAdapter<Medication> = object :
      EntityDeleteOrUpdateAdapter<Medication>() {
    protected override fun createQuery(): String = "DELETE FROM `medications` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Medication) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Rewrites every column of the row matching entity.id. With OR ABORT, a constraint failure
   * aborts this statement and does not remove another row the way OR REPLACE would.
   */
  private val __updateAdapterOfMedication: EntityDeleteOrUpdateAdapter<Medication> = object :
      EntityDeleteOrUpdateAdapter<Medication>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `medications` SET `id` = ?,`name` = ?,`dosage` = ?,`form` = ?,`instructions` = ?,`colorHex` = ?,`purpose` = ?,`doctorName` = ?,`rxNumber` = ?,`pharmacyContact` = ?,`totalStock` = ?,`refillThreshold` = ?,`pillsPerDose` = ?,`refillAlertEnabled` = ?,`isActive` = ?,`createdAt` = ? WHERE `id` = ?"

    // A Medication whose id matches no row updates nothing and raises no error.
    protected override fun bind(statement: SQLiteStatement, entity: Medication) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.dosage)
      statement.bindText(4, __MedicationForm_enumToString(entity.form))
      statement.bindText(5, __DoseInstruction_enumToString(entity.instructions))
      statement.bindText(6, entity.colorHex)
      statement.bindText(7, entity.purpose)
      statement.bindText(8, entity.doctorName)
      statement.bindText(9, entity.rxNumber)
      statement.bindText(10, entity.pharmacyContact)
      statement.bindLong(11, entity.totalStock.toLong())
      statement.bindLong(12, entity.refillThreshold.toLong())
      statement.bindLong(13, entity.pillsPerDose.toLong())
      statement.bindLong(14, if (entity.refillAlertEnabled) 1L else 0L)
      statement.bindLong(15, if (entity.isActive) 1L else 0L)
      statement.bindLong(16, entity.createdAt)
      // Position 17 fills the WHERE clause with the same id bound at position 1, so the key is
      // written back unchanged.
      statement.bindLong(17, entity.id)
    }
  }

  /**
   * Returns the row id of the inserted or replaced row, for example the newly assigned key when
   * medication.id was 0. The flags false, true ask Room for a writable connection inside a
   * transaction.
   */
  public override suspend fun insertMedication(medication: Medication): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMedication.insertAndReturnId(_connection, medication)
    _result
  }

  /**
   * Works like insertMedication for a single schedule and returns its row id, which is the new key
   * when schedule.id was 0.
   */
  public override suspend fun insertSchedule(schedule: MedicationSchedule): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMedicationSchedule.insertAndReturnId(_connection, schedule)
    _result
  }

  /**
   * All schedules go in under one transaction, so an exception partway through rolls back the
   * earlier ones too. An empty list writes nothing.
   */
  public override suspend fun insertSchedules(schedules: List<MedicationSchedule>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMedicationSchedule.insert(_connection, schedules)
  }

  /**
   * Removes the row with medication.id; a Medication that is not in the table causes no error.
   */
  public override suspend fun deleteMedication(medication: Medication): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMedication.handle(_connection, medication)
  }

  /**
   * The count of affected rows from handle is dropped here, so callers cannot tell whether any row
   * matched.
   */
  public override suspend fun updateMedication(medication: Medication): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMedication.handle(_connection, medication)
  }

  /**
   * Emits every medication sorted by name and emits again whenever the medications table changes.
   * Changes to schedules alone do not trigger a new emission.
   */
  public override fun getAllMedications(): Flow<List<Medication>> {
    val _sql: String = "SELECT * FROM medications ORDER BY name ASC"
    // false runs the query outside a transaction, since it reads one table once per emission.
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than by position, so the mapping holds whatever
        // order SELECT * returns. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfDoctorName: Int = getColumnIndexOrThrow(_stmt, "doctorName")
        val _columnIndexOfRxNumber: Int = getColumnIndexOrThrow(_stmt, "rxNumber")
        val _columnIndexOfPharmacyContact: Int = getColumnIndexOrThrow(_stmt, "pharmacyContact")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfRefillThreshold: Int = getColumnIndexOrThrow(_stmt, "refillThreshold")
        val _columnIndexOfPillsPerDose: Int = getColumnIndexOrThrow(_stmt, "pillsPerDose")
        val _columnIndexOfRefillAlertEnabled: Int = getColumnIndexOrThrow(_stmt, "refillAlertEnabled")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Medication> = mutableListOf()
        // Each step moves to the next row; an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: Medication
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpForm: MedicationForm
          // Text that matches no MedicationForm name throws IllegalArgumentException and fails the
          // whole emission, not only this row.
          _tmpForm = __MedicationForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpInstructions: DoseInstruction
          _tmpInstructions = __DoseInstruction_stringToEnum(_stmt.getText(_columnIndexOfInstructions))
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpDoctorName: String
          _tmpDoctorName = _stmt.getText(_columnIndexOfDoctorName)
          val _tmpRxNumber: String
          _tmpRxNumber = _stmt.getText(_columnIndexOfRxNumber)
          val _tmpPharmacyContact: String
          _tmpPharmacyContact = _stmt.getText(_columnIndexOfPharmacyContact)
          val _tmpTotalStock: Int
          // The stored Long is narrowed with toInt, so a value outside Int range would wrap.
          _tmpTotalStock = _stmt.getLong(_columnIndexOfTotalStock).toInt()
          val _tmpRefillThreshold: Int
          _tmpRefillThreshold = _stmt.getLong(_columnIndexOfRefillThreshold).toInt()
          val _tmpPillsPerDose: Int
          _tmpPillsPerDose = _stmt.getLong(_columnIndexOfPillsPerDose).toInt()
          val _tmpRefillAlertEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRefillAlertEnabled).toInt()
          // Any nonzero stored value reads as true: 2 gives true and 0 gives false.
          _tmpRefillAlertEnabled = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Medication(_tmpId,_tmpName,_tmpDosage,_tmpForm,_tmpInstructions,_tmpColorHex,_tmpPurpose,_tmpDoctorName,_tmpRxNumber,_tmpPharmacyContact,_tmpTotalStock,_tmpRefillThreshold,_tmpPillsPerDose,_tmpRefillAlertEnabled,_tmpIsActive,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a converter throws midway
        // through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getAllMedications but keeps only rows whose isActive is 1, the
   * value the adapters bind for true.
   */
  public override fun getActiveMedications(): Flow<List<Medication>> {
    val _sql: String = "SELECT * FROM medications WHERE isActive = 1 ORDER BY name ASC"
    // Observes only the medications table, so setting isActive to false on a row re-emits the list
    // without that row.
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfDoctorName: Int = getColumnIndexOrThrow(_stmt, "doctorName")
        val _columnIndexOfRxNumber: Int = getColumnIndexOrThrow(_stmt, "rxNumber")
        val _columnIndexOfPharmacyContact: Int = getColumnIndexOrThrow(_stmt, "pharmacyContact")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfRefillThreshold: Int = getColumnIndexOrThrow(_stmt, "refillThreshold")
        val _columnIndexOfPillsPerDose: Int = getColumnIndexOrThrow(_stmt, "pillsPerDose")
        val _columnIndexOfRefillAlertEnabled: Int = getColumnIndexOrThrow(_stmt, "refillAlertEnabled")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Medication> = mutableListOf()
        while (_stmt.step()) {
          val _item: Medication
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpForm: MedicationForm
          _tmpForm = __MedicationForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpInstructions: DoseInstruction
          _tmpInstructions = __DoseInstruction_stringToEnum(_stmt.getText(_columnIndexOfInstructions))
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpDoctorName: String
          _tmpDoctorName = _stmt.getText(_columnIndexOfDoctorName)
          val _tmpRxNumber: String
          _tmpRxNumber = _stmt.getText(_columnIndexOfRxNumber)
          val _tmpPharmacyContact: String
          _tmpPharmacyContact = _stmt.getText(_columnIndexOfPharmacyContact)
          val _tmpTotalStock: Int
          _tmpTotalStock = _stmt.getLong(_columnIndexOfTotalStock).toInt()
          val _tmpRefillThreshold: Int
          _tmpRefillThreshold = _stmt.getLong(_columnIndexOfRefillThreshold).toInt()
          val _tmpPillsPerDose: Int
          _tmpPillsPerDose = _stmt.getLong(_columnIndexOfPillsPerDose).toInt()
          val _tmpRefillAlertEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRefillAlertEnabled).toInt()
          _tmpRefillAlertEnabled = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Medication(_tmpId,_tmpName,_tmpDosage,_tmpForm,_tmpInstructions,_tmpColorHex,_tmpPurpose,_tmpDoctorName,_tmpRxNumber,_tmpPharmacyContact,_tmpTotalStock,_tmpRefillThreshold,_tmpPillsPerDose,_tmpRefillAlertEnabled,_tmpIsActive,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no ORDER BY, so results come in whatever order SQLite yields them. Because each result
   * also holds schedules, the flow names both tables and reruns when either one changes.
   */
  public override fun getActiveMedicationsWithSchedules(): Flow<List<MedicationWithSchedules>> {
    val _sql: String = "SELECT * FROM medications WHERE isActive = 1"
    // true runs the medication read and the schedule fetch in one transaction, so the schedules
    // come from the same database state as the medication rows.
    return createFlow(__db, true, arrayOf("medication_schedules", "medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfDoctorName: Int = getColumnIndexOrThrow(_stmt, "doctorName")
        val _columnIndexOfRxNumber: Int = getColumnIndexOrThrow(_stmt, "rxNumber")
        val _columnIndexOfPharmacyContact: Int = getColumnIndexOrThrow(_stmt, "pharmacyContact")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfRefillThreshold: Int = getColumnIndexOrThrow(_stmt, "refillThreshold")
        val _columnIndexOfPillsPerDose: Int = getColumnIndexOrThrow(_stmt, "pillsPerDose")
        val _columnIndexOfRefillAlertEnabled: Int = getColumnIndexOrThrow(_stmt, "refillAlertEnabled")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Maps each medication id to a list that starts empty; the relationship helper appends
        // schedules into these same lists in place.
        val _collectionSchedules: LongSparseArray<MutableList<MedicationSchedule>> =
            LongSparseArray()
        // The first pass reads only ids, to build the key set for the schedule query; containsKey
        // keeps a repeated id from replacing its list.
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSchedules.containsKey(_tmpKey)) {
            _collectionSchedules.put(_tmpKey, mutableListOf())
          }
        }
        // Rewinds the statement so the second pass walks the same rows again, this time building
        // full objects.
        _stmt.reset()
        // Must run between the two passes. The map needs every id before the IN query is built,
        // and the lists must be filled before they are attached to results.
        __fetchRelationshipmedicationSchedulesAscomExampleDataModelMedicationSchedule(_connection,
            _collectionSchedules)
        val _result: MutableList<MedicationWithSchedules> = mutableListOf()
        // The second pass builds each Medication and pairs it with the list collected for its id.
        while (_stmt.step()) {
          val _item: MedicationWithSchedules
          val _tmpMedication: Medication
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpForm: MedicationForm
          _tmpForm = __MedicationForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpInstructions: DoseInstruction
          _tmpInstructions = __DoseInstruction_stringToEnum(_stmt.getText(_columnIndexOfInstructions))
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpDoctorName: String
          _tmpDoctorName = _stmt.getText(_columnIndexOfDoctorName)
          val _tmpRxNumber: String
          _tmpRxNumber = _stmt.getText(_columnIndexOfRxNumber)
          val _tmpPharmacyContact: String
          _tmpPharmacyContact = _stmt.getText(_columnIndexOfPharmacyContact)
          val _tmpTotalStock: Int
          _tmpTotalStock = _stmt.getLong(_columnIndexOfTotalStock).toInt()
          val _tmpRefillThreshold: Int
          _tmpRefillThreshold = _stmt.getLong(_columnIndexOfRefillThreshold).toInt()
          val _tmpPillsPerDose: Int
          _tmpPillsPerDose = _stmt.getLong(_columnIndexOfPillsPerDose).toInt()
          val _tmpRefillAlertEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRefillAlertEnabled).toInt()
          _tmpRefillAlertEnabled = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpMedication = Medication(_tmpId,_tmpName,_tmpDosage,_tmpForm,_tmpInstructions,_tmpColorHex,_tmpPurpose,_tmpDoctorName,_tmpRxNumber,_tmpPharmacyContact,_tmpTotalStock,_tmpRefillThreshold,_tmpPillsPerDose,_tmpRefillAlertEnabled,_tmpIsActive,_tmpCreatedAt)
          val _tmpSchedulesCollection: MutableList<MedicationSchedule>
          val _tmpKey_1: Long
          // The id is read again from the current row to look up this medication's list in the
          // map.
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // checkNotNull cannot fail for ids seen in the first pass, because each one was given a
          // list. A medication with no schedules gets an empty list, not null.
          _tmpSchedulesCollection = checkNotNull(_collectionSchedules.get(_tmpKey_1))
          _item = MedicationWithSchedules(_tmpMedication,_tmpSchedulesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this id. The flags true, true ask for a read-only transaction, so
   * both queries see the same data.
   */
  public override suspend fun getMedicationWithSchedulesById(id: Long): MedicationWithSchedules? {
    val _sql: String = "SELECT * FROM medications WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite's reset keeps bound values, so the second pass below runs with the same id
        // without binding it again.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfDoctorName: Int = getColumnIndexOrThrow(_stmt, "doctorName")
        val _columnIndexOfRxNumber: Int = getColumnIndexOrThrow(_stmt, "rxNumber")
        val _columnIndexOfPharmacyContact: Int = getColumnIndexOrThrow(_stmt, "pharmacyContact")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfRefillThreshold: Int = getColumnIndexOrThrow(_stmt, "refillThreshold")
        val _columnIndexOfPillsPerDose: Int = getColumnIndexOrThrow(_stmt, "pillsPerDose")
        val _columnIndexOfRefillAlertEnabled: Int = getColumnIndexOrThrow(_stmt, "refillAlertEnabled")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _collectionSchedules: LongSparseArray<MutableList<MedicationSchedule>> =
            LongSparseArray()
        // With no matching row the map stays empty, and the relationship helper returns without
        // querying.
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSchedules.containsKey(_tmpKey)) {
            _collectionSchedules.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        __fetchRelationshipmedicationSchedulesAscomExampleDataModelMedicationSchedule(_connection,
            _collectionSchedules)
        // Only the first row after the reset is turned into a result; with no match the result is
        // null.
        val _result: MedicationWithSchedules?
        if (_stmt.step()) {
          val _tmpMedication: Medication
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpForm: MedicationForm
          _tmpForm = __MedicationForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpInstructions: DoseInstruction
          _tmpInstructions = __DoseInstruction_stringToEnum(_stmt.getText(_columnIndexOfInstructions))
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpDoctorName: String
          _tmpDoctorName = _stmt.getText(_columnIndexOfDoctorName)
          val _tmpRxNumber: String
          _tmpRxNumber = _stmt.getText(_columnIndexOfRxNumber)
          val _tmpPharmacyContact: String
          _tmpPharmacyContact = _stmt.getText(_columnIndexOfPharmacyContact)
          val _tmpTotalStock: Int
          _tmpTotalStock = _stmt.getLong(_columnIndexOfTotalStock).toInt()
          val _tmpRefillThreshold: Int
          _tmpRefillThreshold = _stmt.getLong(_columnIndexOfRefillThreshold).toInt()
          val _tmpPillsPerDose: Int
          _tmpPillsPerDose = _stmt.getLong(_columnIndexOfPillsPerDose).toInt()
          val _tmpRefillAlertEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRefillAlertEnabled).toInt()
          _tmpRefillAlertEnabled = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpMedication = Medication(_tmpId,_tmpName,_tmpDosage,_tmpForm,_tmpInstructions,_tmpColorHex,_tmpPurpose,_tmpDoctorName,_tmpRxNumber,_tmpPharmacyContact,_tmpTotalStock,_tmpRefillThreshold,_tmpPillsPerDose,_tmpRefillAlertEnabled,_tmpIsActive,_tmpCreatedAt)
          val _tmpSchedulesCollection: MutableList<MedicationSchedule>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          _tmpSchedulesCollection = checkNotNull(_collectionSchedules.get(_tmpKey_1))
          _result = MedicationWithSchedules(_tmpMedication,_tmpSchedulesCollection)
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
   * A single-table lookup, so it runs without a transaction (true, false). Returns null when the
   * id has no row.
   */
  public override suspend fun getMedicationById(id: Long): Medication? {
    val _sql: String = "SELECT * FROM medications WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfDoctorName: Int = getColumnIndexOrThrow(_stmt, "doctorName")
        val _columnIndexOfRxNumber: Int = getColumnIndexOrThrow(_stmt, "rxNumber")
        val _columnIndexOfPharmacyContact: Int = getColumnIndexOrThrow(_stmt, "pharmacyContact")
        val _columnIndexOfTotalStock: Int = getColumnIndexOrThrow(_stmt, "totalStock")
        val _columnIndexOfRefillThreshold: Int = getColumnIndexOrThrow(_stmt, "refillThreshold")
        val _columnIndexOfPillsPerDose: Int = getColumnIndexOrThrow(_stmt, "pillsPerDose")
        val _columnIndexOfRefillAlertEnabled: Int = getColumnIndexOrThrow(_stmt, "refillAlertEnabled")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // At most one row is read here; any further rows matching the same id would be ignored.
        val _result: Medication?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpForm: MedicationForm
          _tmpForm = __MedicationForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpInstructions: DoseInstruction
          _tmpInstructions = __DoseInstruction_stringToEnum(_stmt.getText(_columnIndexOfInstructions))
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpDoctorName: String
          _tmpDoctorName = _stmt.getText(_columnIndexOfDoctorName)
          val _tmpRxNumber: String
          _tmpRxNumber = _stmt.getText(_columnIndexOfRxNumber)
          val _tmpPharmacyContact: String
          _tmpPharmacyContact = _stmt.getText(_columnIndexOfPharmacyContact)
          val _tmpTotalStock: Int
          _tmpTotalStock = _stmt.getLong(_columnIndexOfTotalStock).toInt()
          val _tmpRefillThreshold: Int
          _tmpRefillThreshold = _stmt.getLong(_columnIndexOfRefillThreshold).toInt()
          val _tmpPillsPerDose: Int
          _tmpPillsPerDose = _stmt.getLong(_columnIndexOfPillsPerDose).toInt()
          val _tmpRefillAlertEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRefillAlertEnabled).toInt()
          _tmpRefillAlertEnabled = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = Medication(_tmpId,_tmpName,_tmpDosage,_tmpForm,_tmpInstructions,_tmpColorHex,_tmpPurpose,_tmpDoctorName,_tmpRxNumber,_tmpPharmacyContact,_tmpTotalStock,_tmpRefillThreshold,_tmpPillsPerDose,_tmpRefillAlertEnabled,_tmpIsActive,_tmpCreatedAt)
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
   * Returns every schedule whose medicationId equals the argument, in whatever order SQLite yields
   * them. An id with no schedules gives an empty list.
   */
  public override suspend fun getSchedulesForMedication(medicationId: Long): List<MedicationSchedule> {
    val _sql: String = "SELECT * FROM medication_schedules WHERE medicationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medicationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfTimeHour: Int = getColumnIndexOrThrow(_stmt, "timeHour")
        val _columnIndexOfTimeMinute: Int = getColumnIndexOrThrow(_stmt, "timeMinute")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _result: MutableList<MedicationSchedule> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationSchedule
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpTimeHour: Int
          // Hour and minute come back as separate Ints narrowed from Long, with no range check
          // here.
          _tmpTimeHour = _stmt.getLong(_columnIndexOfTimeHour).toInt()
          val _tmpTimeMinute: Int
          _tmpTimeMinute = _stmt.getLong(_columnIndexOfTimeMinute).toInt()
          val _tmpDoseAmount: String
          _tmpDoseAmount = _stmt.getText(_columnIndexOfDoseAmount)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          // As with the medication flags, any nonzero stored value reads as true.
          _tmpIsEnabled = _tmp != 0
          _item = MedicationSchedule(_tmpId,_tmpMedicationId,_tmpTimeHour,_tmpTimeMinute,_tmpDoseAmount,_tmpDaysOfWeek,_tmpIsEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read, not a Flow, so the list reflects the table at the moment of the call. It
   * filters on isEnabled = 1, the value the adapter writes for true.
   */
  public override suspend fun getAllEnabledSchedules(): List<MedicationSchedule> {
    val _sql: String = "SELECT * FROM medication_schedules WHERE isEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfTimeHour: Int = getColumnIndexOrThrow(_stmt, "timeHour")
        val _columnIndexOfTimeMinute: Int = getColumnIndexOrThrow(_stmt, "timeMinute")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _result: MutableList<MedicationSchedule> = mutableListOf()
        // Unlike the relationship helper, this path returns schedules as a flat list without
        // grouping them by medication.
        while (_stmt.step()) {
          val _item: MedicationSchedule
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpTimeHour: Int
          _tmpTimeHour = _stmt.getLong(_columnIndexOfTimeHour).toInt()
          val _tmpTimeMinute: Int
          _tmpTimeMinute = _stmt.getLong(_columnIndexOfTimeMinute).toInt()
          val _tmpDoseAmount: String
          _tmpDoseAmount = _stmt.getText(_columnIndexOfDoseAmount)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          _item = MedicationSchedule(_tmpId,_tmpMedicationId,_tmpTimeHour,_tmpTimeMinute,_tmpDoseAmount,_tmpDaysOfWeek,_tmpIsEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets totalStock to newStock outright; an id with no row changes nothing.
   */
  public override suspend fun updateStock(id: Long, newStock: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE medications SET totalStock = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Argument 1 is the new stock and argument 2 is the id, matching the order of the
      // placeholders in the SQL.
      _stmt.bindLong(_argIndex, newStock.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A single step runs the UPDATE; it yields no rows, so its return value is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The addition happens in SQL against the stored value rather than a value the caller read
   * earlier: stock 12 with amount 30 becomes 42. A negative amount lowers the stock.
   */
  public override suspend fun refillStock(id: Long, amount: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE medications SET totalStock = totalStock + ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, amount.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every schedule row with the given medicationId and leaves the schedules of other
   * medications in place.
   */
  public override suspend fun deleteSchedulesForMedication(medicationId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM medication_schedules WHERE medicationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, medicationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This statement names only the medications table; schedule rows are cleared by
   * deleteAllSchedules.
   */
  public override suspend fun deleteAllMedications(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM medications"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the schedules table with one statement inside a write transaction.
   */
  public override suspend fun deleteAllSchedules(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM medication_schedules"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores each form as its constant name, so renaming a constant changes what gets written. Rows
   * stored under the old name then fail to convert back through the stringToEnum function below.
   */
  private fun __MedicationForm_enumToString(_value: MedicationForm): String = when (_value) {
    MedicationForm.TABLET -> "TABLET"
    MedicationForm.CAPSULE -> "CAPSULE"
    MedicationForm.SYRUP -> "SYRUP"
    MedicationForm.INJECTION -> "INJECTION"
    MedicationForm.DROPS -> "DROPS"
    MedicationForm.INHALER -> "INHALER"
    MedicationForm.CREAM -> "CREAM"
    MedicationForm.PATCH -> "PATCH"
    MedicationForm.OTHER -> "OTHER"
  }

  /**
   * The when is exhaustive over the enum, so adding a DoseInstruction constant stops this from
   * compiling until a branch is added for it.
   */
  private fun __DoseInstruction_enumToString(_value: DoseInstruction): String = when (_value) {
    DoseInstruction.BEFORE_MEAL -> "BEFORE_MEAL"
    DoseInstruction.WITH_FOOD -> "WITH_FOOD"
    DoseInstruction.AFTER_MEAL -> "AFTER_MEAL"
    DoseInstruction.EMPTY_STOMACH -> "EMPTY_STOMACH"
    DoseInstruction.BEFORE_BED -> "BEFORE_BED"
    DoseInstruction.ANYTIME -> "ANYTIME"
  }

  /**
   * The inverse of the form converter. Matching is exact and case-sensitive, so "tablet" throws
   * IllegalArgumentException, which aborts the query that called it.
   */
  private fun __MedicationForm_stringToEnum(_value: String): MedicationForm = when (_value) {
    "TABLET" -> MedicationForm.TABLET
    "INHALER" -> MedicationForm.INHALER
    "INJECTION" -> MedicationForm.INJECTION
    "CREAM" -> MedicationForm.CREAM
    "DROPS" -> MedicationForm.DROPS
    "OTHER" -> MedicationForm.OTHER
    "PATCH" -> MedicationForm.PATCH
    "SYRUP" -> MedicationForm.SYRUP
    "CAPSULE" -> MedicationForm.CAPSULE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * The inverse for dose instructions; any text other than the six listed names throws.
   */
  private fun __DoseInstruction_stringToEnum(_value: String): DoseInstruction = when (_value) {
    "WITH_FOOD" -> DoseInstruction.WITH_FOOD
    "ANYTIME" -> DoseInstruction.ANYTIME
    "EMPTY_STOMACH" -> DoseInstruction.EMPTY_STOMACH
    "BEFORE_BED" -> DoseInstruction.BEFORE_BED
    "BEFORE_MEAL" -> DoseInstruction.BEFORE_MEAL
    "AFTER_MEAL" -> DoseInstruction.AFTER_MEAL
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Fills the lists in _map with the schedule rows whose medicationId is one of the map's keys. It
   * appends to those lists in place and returns nothing.
   */
  private fun __fetchRelationshipmedicationSchedulesAscomExampleDataModelMedicationSchedule(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<MedicationSchedule>>) {
    // With no keys there is nothing to look up, so no query is built.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within the bind argument limit.
    if (_map.size() > 999) {
      // recursiveFetchLongSparseArray calls the lambda with smaller maps, and each of those maps
      // is handled by this same method.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipmedicationSchedulesAscomExampleDataModelMedicationSchedule(_connection,
            _tmpMap)
      }
      // Returning here keeps the full-size map from also being queried after the smaller batches.
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column order in this SELECT fixes the positions 0 to 6 used below.
    _stringBuilder.append("SELECT `id`,`medicationId`,`timeHour`,`timeMinute`,`doseAmount`,`daysOfWeek`,`isEnabled` FROM `medication_schedules` WHERE `medicationId` IN (")
    val _inputSize: Int = _map.size()
    // Adds one placeholder per key, so three ids give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in the map's index order starting at argument 1. The count matches the
    // placeholders because both come from _map.size().
    for (i in 0.._map.size() - 1) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 instead of throwing; in that case no schedules are added, and
      // the finally block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "medicationId")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed positions match the explicit column list in the SELECT above, unlike the
      // SELECT * queries, which look each column up by name.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfMedicationId: Int = 1
      val _columnIndexOfTimeHour: Int = 2
      val _columnIndexOfTimeMinute: Int = 3
      val _columnIndexOfDoseAmount: Int = 4
      val _columnIndexOfDaysOfWeek: Int = 5
      val _columnIndexOfIsEnabled: Int = 6
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Every returned row matched the IN list, so the lookup finds a list for it; the null
        // check only satisfies the nullable return type of get.
        val _tmpRelation: MutableList<MedicationSchedule>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: MedicationSchedule
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedicationId: Long
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId)
          val _tmpTimeHour: Int
          _tmpTimeHour = _stmt.getLong(_columnIndexOfTimeHour).toInt()
          val _tmpTimeMinute: Int
          _tmpTimeMinute = _stmt.getLong(_columnIndexOfTimeMinute).toInt()
          val _tmpDoseAmount: String
          _tmpDoseAmount = _stmt.getText(_columnIndexOfDoseAmount)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          _item_1 = MedicationSchedule(_tmpId,_tmpMedicationId,_tmpTimeHour,_tmpTimeMinute,_tmpDoseAmount,_tmpDaysOfWeek,_tmpIsEnabled)
          // Appends to the list object held in the map, which is the same object the caller later
          // takes out with get and attaches to its result.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports no external type converter classes, since the enum columns are converted by the
   * private functions in this class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
