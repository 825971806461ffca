/*
 * Application object that publishes itself through a static instance and lazily builds the
 * database, the repository over its two DAOs, and the license manager, so none of them exists
 * until first read. onCreate sets the instance and registers notification channels when the
 * process starts.
 */
package com.example

import android.app.Application
import com.example.alarm.NotificationHelper
import com.example.data.local.AppDatabase
import com.example.data.repository.MedicationRepository
import com.example.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DoseGuardApp : Application() {
    companion object {
        /**
         * Assigned in onCreate, so reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: DoseGuardApp
            private set
    }

    /**
     * The SupervisorJob keeps one failed child from cancelling the others. The scope is handed to
     * the database builder and is not cancelled anywhere here.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database by lazy { AppDatabase.getDatabase(this, applicationScope) }
    /**
     * First access to repository forces database to be built.
     */
    val repository by lazy { MedicationRepository(database.medicationDao(), database.doseDao()) }
    val licenseManager by lazy { LicenseManager(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // Register Notification Channels
        NotificationHelper.createNotificationChannels(this)
    }
}
