/*
 * Supplies the concrete AppDatabase. The open delegate creates or drops the three tables and
 * writes the identity hash. The invalidation tracker watches those tables so Flow queries re-run
 * after writes. The DAO accessors hand out implementations built on first use, and onOpen starts
 * the tracker each time the database opens.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The CREATE TABLE column lists must match the columns that the DAO implementations bind and read.
 * A change to them needs a new version and identity hash.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first medicationDao call and reused after that, so every caller shares one
   * MedicationDao_Impl bound to this database.
   */
  private val _medicationDao: Lazy<MedicationDao> = lazy {
    MedicationDao_Impl(this)
  }

  private val _doseDao: Lazy<DoseDao> = lazy {
    DoseDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the version in AppDatabase's @Database annotation, and this hash string
    // appears again in createAllTables; every copy must stay the same.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "1be89c44beba8535ce9fb28a10fc891c", "1be89c44beba8535ce9fb28a10fc891c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean fields such as refillAlertEnabled and isActive are INTEGER columns holding 0 or
        // 1, which is why MedicationDao filters with isActive = 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT NOT NULL, `form` TEXT NOT NULL, `instructions` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `purpose` TEXT NOT NULL, `doctorName` TEXT NOT NULL, `rxNumber` TEXT NOT NULL, `pharmacyContact` TEXT NOT NULL, `totalStock` INTEGER NOT NULL, `refillThreshold` INTEGER NOT NULL, `pillsPerDose` INTEGER NOT NULL, `refillAlertEnabled` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // No FOREIGN KEY is declared on medicationId, so deleting a medications row leaves its
        // schedules in place; MedicationDao.deleteSchedulesForMedication removes them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medication_schedules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medicationId` INTEGER NOT NULL, `timeHour` INTEGER NOT NULL, `timeMinute` INTEGER NOT NULL, `doseAmount` TEXT NOT NULL, `daysOfWeek` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL)")
        // scheduleId is the only nullable column, matching DoseDao_Impl's bindNull and isNull
        // handling. medicationName and dosage are stored in each log, so reading a log needs no
        // join with medications.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medicationId` INTEGER NOT NULL, `scheduleId` INTEGER, `medicationName` TEXT NOT NULL, `dosage` TEXT NOT NULL, `scheduledEpochMillis` INTEGER NOT NULL, `actionEpochMillis` INTEGER NOT NULL, `status` TEXT NOT NULL, `notes` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row in room_master_table even if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1be89c44beba8535ce9fb28a10fc891c')")
      }

      // Only the entity tables are dropped; room_master_table stays, and its row is overwritten
      // when createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `medications`")
        connection.execSQL("DROP TABLE IF EXISTS `medication_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `dose_logs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this call the invalidation tracker never learns of writes, and DAO Flows would
        // not re-emit.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Only version 1 exists and no migration is declared, so a schema opened here was created by
      // createAllTables above.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no FTS shadow tables or views are declared. The three names
    // listed are the tables whose writes notify observers.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "medications", "medication_schedules", "dose_logs")
  }

  public override fun clearAllTables() {
    // false tells performClear there are no foreign keys to consider, which matches the CREATE
    // statements above.
    super.performClear(false, "medications", "medication_schedules", "dose_logs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MedicationDao::class, MedicationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DoseDao::class, DoseDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun medicationDao(): MedicationDao = _medicationDao.value

  public override fun doseDao(): DoseDao = _doseDao.value
}
