/*
 * Builds and shows the medication alarm and refill notifications, and plays the alarm sound and
 * vibration that go with them. createNotificationChannels has to run before either notification is
 * posted on Android 8.0 and later, because those versions drop notifications sent to a channel
 * that does not exist. Dose reminders get Take, Snooze and Skip actions, and the refill alert gets
 * a Refill action. All of these actions are broadcasts to NotificationActionReceiver, and they
 * carry the EXTRA_ keys defined here, which AlarmScheduler also writes. The single activeRingtone
 * is shared by playReminderSoundAndVibrate, stopRingtone and cancelNotification, so at most one
 * tracked ringtone plays at a time.
 */
package com.example.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import com.example.receiver.NotificationActionReceiver

object NotificationHelper {
    /**
     * Once a channel with this id exists on a device, the app can no longer change its sound,
     * vibration or lights. Changing those settings in createNotificationChannels only takes effect
     * under a different id.
     */
    const val CHANNEL_REMINDERS_ID = "doseguard_medication_reminders_v2"
    const val CHANNEL_REMINDERS_NAME = "Medication Alarms & Reminders"

    const val CHANNEL_REFILLS_ID = "doseguard_refill_alerts_v2"
    const val CHANNEL_REFILLS_NAME = "Prescription Refill Alerts"

    /**
     * These keys are the contract with the broadcast receivers. AlarmScheduler puts the medication
     * id, schedule id and scheduled time on alarm intents under the same first three keys.
     */
    const val EXTRA_MED_ID = "extra_med_id"
    const val EXTRA_SCHEDULE_ID = "extra_schedule_id"
    const val EXTRA_SCHEDULED_TIME = "extra_scheduled_time"
    const val EXTRA_MED_NAME = "extra_med_name"
    const val EXTRA_DOSAGE = "extra_dosage"
    const val EXTRA_NOTIF_ID = "extra_notif_id"

    /**
     * Each action string is distinct, so the Take, Snooze and Skip intents stay separate even
     * though they target the same receiver class.
     */
    const val ACTION_TAKE = "com.worldpixelmap.doseguard.ACTION_TAKE_DOSE"
    const val ACTION_SNOOZE = "com.worldpixelmap.doseguard.ACTION_SNOOZE_DOSE"
    const val ACTION_SKIP = "com.worldpixelmap.doseguard.ACTION_SKIP_DOSE"
    const val ACTION_REFILL = "com.worldpixelmap.doseguard.ACTION_REFILL_MED"

    // Four 800 ms vibration pulses separated by 350 ms pauses
    val ALARM_VIBRATION_PATTERN = longArrayOf(0, 800, 350, 800, 350, 800, 350, 800)

    /**
     * The pattern starts with no delay, then vibrates 400 ms, pauses 200 ms and vibrates 400 ms
     * again.
     */
    val REFILL_VIBRATION_PATTERN = longArrayOf(0, 400, 200, 400)

    // Ringtone reference
    private var activeRingtone: Ringtone? = null

    /**
     * Tries the default alarm sound first, then the default ringtone, then the default
     * notification sound, and returns the first that is not null.
     */
    fun getAlarmSoundUri(): Uri {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * Does nothing below Android 8.0, where channels do not exist. On those versions the builder's
     * sound, vibration and priority settings apply instead. Calling this again for an existing id
     * does not reset that channel's sound or vibration.
     */
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val alarmSound = getAlarmSoundUri()
            // USAGE_ALARM plays the channel sound on the alarm stream, so it follows the alarm
            // volume rather than the notification volume.
            val audioAttr = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build()

            // Highly urgent reminders channel
            val remindersChannel = NotificationChannel(
                CHANNEL_REMINDERS_ID,
                CHANNEL_REMINDERS_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High-priority sound and vibration alarms for medication doses"
                enableLights(true)
                lightColor = Color.CYAN
                enableVibration(true)
                vibrationPattern = ALARM_VIBRATION_PATTERN
                setSound(alarmSound, audioAttr)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }

            // Refill alerts channel
            val refillsChannel = NotificationChannel(
                CHANNEL_REFILLS_ID,
                CHANNEL_REFILLS_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts when your medicine inventory is running low and needs a refill"
                enableLights(true)
                lightColor = Color.YELLOW
                enableVibration(true)
                // No sound is set for this channel, so refill alerts use the default channel
                // sound.
                vibrationPattern = REFILL_VIBRATION_PATTERN
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(remindersChannel)
            notificationManager.createNotificationChannel(refillsChannel)
        }
    }

    /**
     * Picks the vibrator API by SDK level: VibratorManager from Android 12, a Vibrator with a
     * VibrationEffect from Android 8.0, and the deprecated pattern call below that. Every branch
     * plays the pattern once, because the repeat index is -1. Any exception is swallowed, so a
     * missing vibrator only means silence.
     */
    fun triggerAlarmVibration(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                val vibrator = vibratorManager?.defaultVibrator
                if (vibrator != null && vibrator.hasVibrator()) {
                    // The amplitude array needs the same length as the pattern (eight), or
                    // createWaveform throws. Each 0 pairs with a pause and each 255 (full
                    // strength) pairs with an 800 ms pulse.
                    vibrator.vibrate(VibrationEffect.createWaveform(ALARM_VIBRATION_PATTERN, intArrayOf(0, 255, 0, 255, 0, 255, 0, 255), -1))
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(VibrationEffect.createWaveform(ALARM_VIBRATION_PATTERN, intArrayOf(0, 255, 0, 255, 0, 255, 0, 255), -1))
                }
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(ALARM_VIBRATION_PATTERN, -1)
            }
        } catch (e: Exception) {}
    }

    /**
     * Stops any ringtone still tracked before starting a new one, so a second reminder does not
     * leave the first one playing with no reference left to stop it. The new ringtone is stored so
     * that stopRingtone, and cancelNotification through it, can silence it later.
     */
    fun playReminderSoundAndVibrate(context: Context) {
        try {
            triggerAlarmVibration(context)
            stopRingtone()
            val alarmSound = getAlarmSoundUri()
            // Using the application context keeps the ringtone from holding a reference to a
            // short-lived caller context.
            val ringtone = RingtoneManager.getRingtone(context.applicationContext, alarmSound)
            if (ringtone != null) {
                val audioAttr = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build()
                ringtone.audioAttributes = audioAttr
                ringtone.play()
                activeRingtone = ringtone
            }
        } catch (e: Exception) {}
    }

    /**
     * Clears the reference even when nothing is playing, so repeated calls are harmless.
     */
    fun stopRingtone() {
        try {
            if (activeRingtone?.isPlaying == true) {
                activeRingtone?.stop()
            }
            activeRingtone = null
        } catch (e: Exception) {}
    }

    fun showMedicationReminder(
        context: Context,
        medicationId: Long,
        scheduleId: Long,
        scheduledEpochMillis: Long,
        medicationName: String,
        dosage: String,
        form: String,
        instructions: String
    ) {
        // For medication 5 and a scheduled time ending in 123 ms, this gives 5 * 1000 + 123 =
        // 5123. Dose alarms from AlarmScheduler zero the seconds and milliseconds, so every dose
        // of medication 5 gets id 5000, and a newer reminder replaces the older one. Snooze times
        // come from the current clock, so their remainder varies.
        val notifId = (medicationId * 1000L + (scheduledEpochMillis % 1000L)).toInt()
        val alarmSound = getAlarmSoundUri()

        // Main content intent (opens MainActivity when tapping the body of the alarm)
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_MED_ID, medicationId)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused for a later dose.
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Take Dose" broadcast action pending intent
        val takeIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_TAKE
            putExtra(EXTRA_MED_ID, medicationId)
            putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(EXTRA_SCHEDULED_TIME, scheduledEpochMillis)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        // The action request codes are notifId * 10 plus 1, 2 or 3. For id 5000 that gives 50001,
        // 50002 and 50003, so the three actions never replace each other.
        val takePi = PendingIntent.getBroadcast(
            context,
            notifId * 10 + 1,
            takeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Snooze (10 min)" broadcast action pending intent
        val snoozeIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_SNOOZE
            putExtra(EXTRA_MED_ID, medicationId)
            putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(EXTRA_SCHEDULED_TIME, scheduledEpochMillis)
            // Only the snooze intent carries the medication name and dosage.
            putExtra(EXTRA_MED_NAME, medicationName)
            putExtra(EXTRA_DOSAGE, dosage)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        val snoozePi = PendingIntent.getBroadcast(
            context,
            notifId * 10 + 2,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Skip Dose" broadcast action pending intent
        val skipIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_SKIP
            putExtra(EXTRA_MED_ID, medicationId)
            putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(EXTRA_SCHEDULED_TIME, scheduledEpochMillis)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        val skipPi = PendingIntent.getBroadcast(
            context,
            notifId * 10 + 3,
            skipIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8.0 and later the channel decides sound, vibration and importance. Priority,
        // sound, vibration and lights set here apply only on older versions. The full-screen
        // intent and the tap action share the same activity PendingIntent.
        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDERS_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Dose Due: $medicationName ($dosage)")
            .setContentText("$form \u2022 $instructions")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Please take $dosage of $medicationName ($form).\nInstructions: $instructions"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(alarmSound, AudioManager.STREAM_ALARM)
            .setVibrate(ALARM_VIBRATION_PATTERN)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setFullScreenIntent(mainPendingIntent, true) // Triggers full-screen high-alert alarm experience over lockscreens
            .setAutoCancel(true)
            .setContentIntent(mainPendingIntent)
            .addAction(android.R.drawable.ic_input_add, "Take Dose", takePi)
            .addAction(android.R.drawable.ic_popup_reminder, "Snooze 10m", snoozePi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Skip", skipPi)

        try {
            with(NotificationManagerCompat.from(context)) {
                // Vibration runs inside the same try block. If notify throws a SecurityException,
                // the device does not vibrate either.
                notify(notifId, builder.build())
            }
            // This vibrates directly, in addition to any vibration from the channel, and does not
            // start the ringtone.
            triggerAlarmVibration(context)
        } catch (se: SecurityException) {}
    }

    fun showRefillAlert(
        context: Context,
        medicationId: Long,
        medicationName: String,
        remainingStock: Int,
        threshold: Int
    ) {
        // Each medication has one refill notification id: medication 5 gets 20005, so a repeated
        // alert replaces the earlier one.
        val notifId = (20000L + medicationId).toInt()

        val mainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_MED_ID, medicationId)
        }
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val refillIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_REFILL
            putExtra(EXTRA_MED_ID, medicationId)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        // The refill action's request code is offset by 500 (20505 for medication 5), keeping it
        // apart from the tap intent's code.
        val refillPi = PendingIntent.getBroadcast(
            context,
            notifId + 500,
            refillIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_REFILLS_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Refill Alert: $medicationName is running low!")
            .setContentText("Only $remainingStock doses left (refill threshold: $threshold).")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Your prescription for $medicationName is almost empty. You have only $remainingStock doses remaining.\nTap to refill now or contact your pharmacy."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(REFILL_VIBRATION_PATTERN)
            .setAutoCancel(true)
            .setContentIntent(mainPendingIntent)
            .addAction(android.R.drawable.ic_input_add, "Refill (+30)", refillPi)

        try {
            with(NotificationManagerCompat.from(context)) {
                notify(notifId, builder.build())
            }
        } catch (se: SecurityException) {}
    }

    /**
     * Stops the shared ringtone whichever notification is being cancelled, because only one
     * ringtone is tracked.
     */
    fun cancelNotification(context: Context, notifId: Int) {
        try {
            stopRingtone()
            NotificationManagerCompat.from(context).cancel(notifId)
        } catch (e: Exception) {}
    }
}
