/*
 * Maps each button's intent action to a DoseStatus, or to null for a refill, and cancels the
 * notification right away. It then does the database work on an IO coroutine kept alive with
 * goAsync. A snooze also asks AlarmScheduler for another alarm.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.DoseGuardApp
import com.example.alarm.AlarmScheduler
import com.example.alarm.NotificationHelper
import com.example.data.model.DoseStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the reminder's Take, Snooze and Skip buttons and the refill alert's "Refill (+30)".
 * Each records its action and cancels the notification it came from.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val medicationId = intent.getLongExtra(NotificationHelper.EXTRA_MED_ID, -1L)
        val scheduleId = intent.getLongExtra(NotificationHelper.EXTRA_SCHEDULE_ID, -1L)
        val scheduledTime = intent.getLongExtra(NotificationHelper.EXTRA_SCHEDULED_TIME, System.currentTimeMillis())
        // An unknown action returns here, before any notification is cancelled.
        val status = when (intent.action) {
            NotificationHelper.ACTION_TAKE -> DoseStatus.TAKEN
            NotificationHelper.ACTION_SNOOZE -> DoseStatus.SNOOZED
            NotificationHelper.ACTION_SKIP -> DoseStatus.SKIPPED
            NotificationHelper.ACTION_REFILL -> null
            else -> return
        }
        // The notification is cancelled before the write starts, so it is gone even if the write
        // fails.
        NotificationHelper.cancelNotification(context, intent.getIntExtra(NotificationHelper.EXTRA_NOTIF_ID, -1))

        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = DoseGuardApp.instance.repository
                if (status == null) {
                    repository.refillStock(medicationId, 30)
                } else {
                    // The dose's scheduled time from the intent is passed, not the time of the
                    // button press.
                    repository.recordDoseAction(medicationId, scheduleId, scheduledTime, status)
                    if (status == DoseStatus.SNOOZED) {
                        // The snooze is recorded first, then the next alarm is scheduled.
                        AlarmScheduler.scheduleSnoozeAlarm(context, medicationId, scheduleId)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
