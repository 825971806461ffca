package com.example

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Tests begin behind the licence gate: the vault holds a trial that is already running, and the
 * offline check (the build points the server address at a port where nothing listens) keeps it.
 */
fun seedRunningTrial(context: Context) {
    val now = System.currentTimeMillis()
    context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit()
        .putBoolean("trial_initialized", true)
        .putBoolean("trial_checked", true)
        .putBoolean("cached_trial_active", true)
        .putLong("trial_expires_epoch", now + 3 * 86_400_000L)
        .putLong("trial_last_known_epoch", now)
        .commit()
}

/** Idles the main looper until [condition] holds, for work that lands from other threads. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
