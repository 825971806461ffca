package com.example

import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import org.robolectric.Shadows.shadowOf

/**
 * Every test's @Before: Robolectric makes a new Application for each test but keeps process-wide
 * singletons, the shared database (its file too) and the view-model factory, which would keep the
 * first test's Application.
 */
fun freshApp(): DoseGuardApp {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
        (get(null) as AppDatabase?)?.close()
        set(null, null)
    }
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ApplicationProvider.getApplicationContext<DoseGuardApp>().apply { deleteDatabase("medication_database") }
}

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

/** Seeds a running trial (the gate stays in force), launches MainActivity, dismisses the notice. */
fun ComposeTestRule.launchPastTrialNotice(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<DoseGuardApp>()
    seedRunningTrial(app)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitFor(hasTestTag("trial_dismiss_button"))
    onNodeWithTag("trial_dismiss_button").performClick()
    waitFor(hasTestTag("trial_dismiss_button"), gone = true)
    return scenario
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

/** waitUntil alone does not run the main looper, where the view models' coroutines resume. */
fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(10_000) { waitForIdle(); done() }

/** Waits until a node matches [matcher], or with [gone] until none does. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
    until { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }
