/*
 * Drives the dose alarm and reminder path through the real repository and Robolectric's
 * AlarmManager and NotificationManager shadows. Saving through MedicationViewModel arms an alarm
 * clock, and firing that alarm posts a reminder and arms the next one. A paused medication's alarm
 * shows nothing. The notification action intents write logs or stock and cancel their
 * notification. The last test checks computeNextTriggerTime's weekday rules. Each test starts from
 * freshApp, and waitFor idles the main looper while background work lands.
 */
package com.example.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.DoseGuardApp
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.freshApp
import com.example.launchPastTrialNotice
import com.example.ui.viewmodel.MedicationViewModel
import com.example.until
import com.example.waitFor
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DoseGuardApp>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        freshApp()
    }

    /**
     * The view model saves asynchronously, so this waits for the alarm clock it sets and then
     * reads back the generated id. single() fails if more than one medication exists.
     */
    private fun saveMedication(): Long {
        MedicationViewModel(app).saveMedication(
            Medication(name = "Metformin", dosage = "500 mg"),
            listOf(MedicationSchedule(medicationId = 0, timeHour = 8, timeMinute = 30))
        )
        waitFor { alarmManager.nextAlarmClock != null }
        return runBlocking { app.repository.allMedications.first().single().id }
    }

    /**
     * Yields null both when no log exists and when more than one does, so a wait on a given status
     * also requires exactly one log.
     */
    private fun logStatus(): DoseStatus? = runBlocking { app.repository.allLogs.first().singleOrNull()?.status }

    @Test
    fun savingAMedicationSetsItsAlarmClock() {
        saveMedication()
        // The saved schedule sets no days, yet its alarm must equal the trigger computed for 8:30
        // on all seven weekdays.
        assertEquals(AlarmScheduler.computeNextTriggerTime(8, 30, "1,2,3,4,5,6,7"), alarmManager.nextAlarmClock!!.triggerTime)
    }

    @Test
    fun schedulesOfDifferentMedicationsKeepTheirOwnAlarms() {
        val vm = MedicationViewModel(app)
        // Medication 1's schedule 101 and medication 2's schedule 1 must not share a request code.
        vm.saveMedication(Medication(name = "Metformin", dosage = "500 mg"), listOf(MedicationSchedule(id = 101, medicationId = 0, timeHour = 8, timeMinute = 0)))
        waitFor { alarms.scheduledAlarms.size == 1 }
        vm.saveMedication(Medication(name = "Lisinopril", dosage = "10 mg"), listOf(MedicationSchedule(id = 1, medicationId = 0, timeHour = 9, timeMinute = 0)))
        // Had the two schedules produced the same request code, the second PendingIntent would
        // replace the first and the count would stay at one.
        waitFor { alarms.scheduledAlarms.size == 2 }
    }

    @Test
    fun firedAlarmPostsTheReminderAndSetsTheNextAlarm() {
        saveMedication()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // The wait covers both the posted reminder and the alarm armed for the next dose.
        waitFor { notifications.allNotifications.isNotEmpty() && alarms.scheduledAlarms.isNotEmpty() }
        val reminder = notifications.allNotifications.single()
        assertTrue(reminder.extras.getCharSequence("android.title").toString().contains("Metformin"))
        // This order matters, because the action test below picks actions by index 0, 1 and 2.
        assertEquals(listOf("Take Dose", "Snooze 10m", "Skip"), reminder.actions!!.map { it.title.toString() })
    }

    @Test
    fun alarmOfAPausedMedicationShowsNothing() {
        val id = saveMedication()
        // Pausing goes straight through the repository, so the alarm stays scheduled and the fired
        // alarm's own check is what must suppress the reminder.
        runBlocking {
            val saved = app.repository.getMedicationWithSchedulesById(id)!!
            app.repository.updateMedicationWithSchedules(saved.medication.copy(isActive = false), saved.schedules)
        }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // There is nothing positive to wait for, so the test sleeps, then idles the looper once
        // (waitFor { true } returns after one idle) before asserting that nothing was posted.
        Thread.sleep(300)
        waitFor { true }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun reminderActionsRecordTheirStatusAndRemoveTheNotification() {
        val id = saveMedication()
        val scheduleId = runBlocking { app.repository.getMedicationWithSchedulesById(id)!!.schedules.single().id }
        // The time is rounded down to a whole second, for example 1_700_000_000_123 becomes
        // 1_700_000_000_000.
        val scheduled = System.currentTimeMillis() / 1000 * 1000
        // All three passes use the same medication, schedule and time. Because logStatus needs
        // exactly one log, each action must overwrite that log rather than add another.
        listOf(0 to DoseStatus.TAKEN, 1 to DoseStatus.SNOOZED, 2 to DoseStatus.SKIPPED).forEach { (index, status) ->
            NotificationHelper.showMedicationReminder(app, id, scheduleId, scheduled, "Metformin", "500 mg", "Tablet", "With food")
            notifications.allNotifications.single().actions!![index].actionIntent!!.send()
            waitFor { logStatus() == status && notifications.allNotifications.isEmpty() }
        }
        // The snooze alarm is set after its log is written, so it may come after the Skip.
        waitFor { alarms.scheduledAlarms.size == 2 } // the dose alarm and the snooze alarm
    }

    @Test
    fun refillActionAddsThirtyAndRemovesTheAlert() {
        val id = saveMedication()
        // The alert's single action must cancel the alert and raise the saved stock to 60.
        NotificationHelper.showRefillAlert(app, id, "Metformin", 30, 5)
        notifications.allNotifications.single().actions!!.single().actionIntent!!.send()
        waitFor { notifications.allNotifications.isEmpty() && runBlocking { app.repository.getMedicationById(id)!!.totalStock } == 60 }
    }

    @Test
    fun testButtonPostsAReminder() {
        // launchPastTrialNotice seeds the trial, grants the notification permission and dismisses
        // the trial notice before the top-bar button is tapped.
        composeRule.launchPastTrialNotice().use {
            composeRule.onNodeWithTag("top_bar_test_alarm_button").performClick()
            composeRule.until { notifications.allNotifications.isNotEmpty() }
            composeRule.onNodeWithText("Sample Alarm Reminder triggered!").assertExists()
        }
    }

    @Test
    fun nextTriggerTimeFollowsTheDayRules() {
        val now = System.currentTimeMillis()
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: Sunday gives (1+5)%7+1 = 7
        // and Monday gives (2+5)%7+1 = 1.
        fun isoDay(cal: Calendar) = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Empty means daily: midnight has passed today, so the next is tomorrow's.
        assertEquals(tomorrow.timeInMillis, AlarmScheduler.computeNextTriggerTime(0, 0, ""))
        // Only tomorrow's weekday: tomorrow.
        assertEquals(tomorrow.timeInMillis, AlarmScheduler.computeNextTriggerTime(0, 0, isoDay(tomorrow).toString()))
        // Only today's weekday, time passed: a week from today.
        val today = Calendar.getInstance()
        // Tomorrow's midnight plus six days is midnight seven days after today.
        val weekLater = (tomorrow.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
        assertEquals(weekLater.timeInMillis, AlarmScheduler.computeNextTriggerTime(0, 0, isoDay(today).toString()))
        // No day in 1..7 matches: one day from now.
        val none = AlarmScheduler.computeNextTriggerTime(8, 0, "9")
        // "9" is no weekday, so the result must fall one day after now, with five seconds of slack
        // for time spent in the call.
        assertTrue(none - now in AlarmManager.INTERVAL_DAY..AlarmManager.INTERVAL_DAY + 5_000)
    }
}
