package com.example.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.example.MainActivity
import com.example.data.model.MedicationSchedule
import com.example.receiver.AlarmReceiver
import java.util.Calendar

/**
 * Alarm and snooze broadcasts share ACTION_ALARM, so only their request codes keep their
 * PendingIntents apart.
 */
object AlarmScheduler {
    const val ACTION_ALARM = "com.worldpixelmap.doseguard.ACTION_MED_ALARM"

    fun scheduleDoseAlarm(context: Context, medicationId: Long, schedule: MedicationSchedule) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Computed once so the alarm fires at exactly the time carried in EXTRA_SCHEDULED_TIME.
        val nextTriggerTime = computeNextTriggerTime(schedule.timeHour, schedule.timeMinute, schedule.daysOfWeek)
        
        val receiverIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(NotificationHelper.EXTRA_MED_ID, medicationId)
            putExtra(NotificationHelper.EXTRA_SCHEDULE_ID, schedule.id)
            putExtra(NotificationHelper.EXTRA_SCHEDULED_TIME, nextTriggerTime)
        }

        // Unique Request Code for this specific alarm session
        val requestCode = (schedule.id * 2).toInt()
        // Schedule ids are unique across medications, so the code is twice the schedule id (7 gives
        // 14), and snoozes take the odd codes. FLAG_UPDATE_CURRENT makes rescheduling the same
        // schedule replace its extras instead of adding a second alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Opens the app when the user taps the alarm clock entry
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(NotificationHelper.EXTRA_MED_ID, medicationId)
        }
        // The 100000 offset keeps this request code apart from the broadcast codes.
        val showIntent = PendingIntent.getActivity(
            context,
            requestCode + 100000,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTriggerTime, showIntent)
            // setAlarmClock fires exactly, even in Doze. It throws SecurityException when exact
            // alarms are not allowed.
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (se: SecurityException) {
            // Fall back to an inexact alarm if the exact one is not permitted
            try {
                // This fires while idle but may be late. If it also fails, no alarm is set and
                // nothing is reported.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
            } catch (e: Exception) {}
        }
    }

    /**
     * The default snooze is 10 minutes (600000 ms).
     */
    fun scheduleSnoozeAlarm(context: Context, medicationId: Long, scheduleId: Long, snoozeDurationMillis: Long = 10 * 60 * 1000L) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val nextTriggerTime = System.currentTimeMillis() + snoozeDurationMillis

        val receiverIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(NotificationHelper.EXTRA_MED_ID, medicationId)
            putExtra(NotificationHelper.EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(NotificationHelper.EXTRA_SCHEDULED_TIME, nextTriggerTime)
        }

        // The odd code 2 * 7 + 1 = 15 keeps a snooze from replacing the dose alarm, and
        // cancelDoseAlarm never reaches it.
        val requestCode = (scheduleId * 2 + 1).toInt()
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(NotificationHelper.EXTRA_MED_ID, medicationId)
        }
        val showIntent = PendingIntent.getActivity(
            context,
            requestCode + 100000,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTriggerTime, showIntent)
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (e: Exception) {
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
            } catch (ignored: Exception) {}
        }
    }

    fun cancelDoseAlarm(context: Context, medicationId: Long, scheduleId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_ALARM
        }
        // Extras are ignored when PendingIntents are matched, so the same action, receiver and
        // code find the one built by scheduleDoseAlarm.
        val requestCode = (scheduleId * 2).toInt()
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // FLAG_NO_CREATE yields null when no such alarm exists, so cancelling a missing alarm does
        // nothing.
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * Computes when the next medication alarm should be fired.
     * @param daysOfWeekStr comma-separated list of selected weekdays (1=Mon...7=Sun).
     */
    fun computeNextTriggerTime(hour: Int, minute: Int, daysOfWeekStr: String): Long {
        // Entries that are not integers are dropped. Numbers outside 1..7 never match, and if
        // nothing matches the result is 24 hours from now.
        val daysList = daysOfWeekStr.split(",").mapNotNull { it.trim().toIntOrNull() }
        val targetDays = if (daysList.isEmpty()) {
            listOf(1, 2, 3, 4, 5, 6, 7) // Daily if empty
        } else {
            daysList
        }

        // This is today's date in the default time zone at hour:minute:00.000.
        val trigger = Calendar.getInstance()
        trigger.set(Calendar.HOUR_OF_DAY, hour)
        trigger.set(Calendar.MINUTE, minute)
        trigger.set(Calendar.SECOND, 0)
        trigger.set(Calendar.MILLISECOND, 0)

        val nowMillis = System.currentTimeMillis()
        
        // Check today and the next 7 days for the first selected weekday still in the future
        for (offset in 0..7) {
            // Each offset is added to a fresh clone of today. Offset 7 covers a lone selected
            // weekday equal to today whose time has passed. Example: 08:30 on "1,3", checked on a
            // Wednesday at 09:00, gives next Monday at 08:30.
            val checkTime = (trigger.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
            }
            
            val calendarDay = checkTime.get(Calendar.DAY_OF_WEEK)
            // Calendar counts SUNDAY as 1; this maps its days to 1=Mon..7=Sun.
            val isoDay = when (calendarDay) {
                Calendar.MONDAY -> 1
                Calendar.TUESDAY -> 2
                Calendar.WEDNESDAY -> 3
                Calendar.THURSDAY -> 4
                Calendar.FRIDAY -> 5
                Calendar.SATURDAY -> 6
                Calendar.SUNDAY -> 7
                else -> 1
            }

            // The time must be strictly later than now, so a time equal to now moves to the next
            // matching day.
            if (targetDays.contains(isoDay) && checkTime.timeInMillis > nowMillis) {
                return checkTime.timeInMillis
            }
        }

        // No matching day found: fire one day from now
        return nowMillis + AlarmManager.INTERVAL_DAY
    }
}
