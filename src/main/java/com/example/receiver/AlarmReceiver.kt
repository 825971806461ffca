/*
 * Carries a dose alarm's extras through a repository lookup on a background coroutine into
 * NotificationHelper, then back to AlarmScheduler. The medication id, schedule id and scheduled
 * time given to the notification are the ones the alarm intent carried.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.DoseGuardApp
import com.example.alarm.AlarmScheduler
import com.example.alarm.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the reminder for a dose alarm set by AlarmScheduler, then sets that schedule's next alarm,
 * because setAlarmClock fires once. A deleted or paused medication shows nothing.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return before goAsync, so no broadcast is left pending.
        if (intent.action != AlarmScheduler.ACTION_ALARM) return
        // A missing id reads as -1, and a lookup that finds no medication shows nothing.
        val medicationId = intent.getLongExtra(NotificationHelper.EXTRA_MED_ID, -1L)
        val scheduleId = intent.getLongExtra(NotificationHelper.EXTRA_SCHEDULE_ID, -1L)
        // A missing scheduled time falls back to the current time, so the reminder still carries a
        // time.
        val scheduledTime = intent.getLongExtra(NotificationHelper.EXTRA_SCHEDULED_TIME, System.currentTimeMillis())

        // The database is read off the main thread; goAsync keeps the broadcast alive until then.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val medWithSchedules = DoseGuardApp.instance.repository.getMedicationWithSchedulesById(medicationId)
                val med = medWithSchedules?.medication
                if (med != null && med.isActive) {
                    NotificationHelper.showMedicationReminder(
                        context = context,
                        medicationId = medicationId,
                        scheduleId = scheduleId,
                        scheduledEpochMillis = scheduledTime,
                        medicationName = med.name,
                        dosage = med.dosage,
                        form = med.form.displayName,
                        instructions = med.instructions.label
                    )
                    NotificationHelper.playReminderSoundAndVibrate(context)
                    // Only the schedule that fired is re-armed, and only while it is still
                    // enabled; a disabled or removed schedule gets no next alarm.
                    medWithSchedules.schedules.firstOrNull { it.id == scheduleId && it.isEnabled }?.let {
                        AlarmScheduler.scheduleDoseAlarm(context, medicationId, it)
                    }
                }
            } finally {
                // Runs even when the lookup or the notification throws, so the broadcast is always
                // released.
                pendingResult.finish()
            }
        }
    }
}
