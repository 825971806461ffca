/*
 * Checks app start-up end to end under Robolectric. It resets the shared database and view-model
 * factory with freshApp and seeds a running trial. It then checks that both notification channels
 * already exist before any activity starts. Next it launches MainActivity and confirms that its
 * permission request asks for POST_NOTIFICATIONS alone. Finally, after the request is denied, it
 * waits for the explanatory message to appear.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.alarm.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launchCreatesChannelsAndAsksForNotifications() {
        val app = freshApp()
        seedRunningTrial(app)
        // The channels are checked before MainActivity is launched, so they must come from
        // application start-up and not from the activity.
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_REMINDERS_ID))
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_REFILLS_ID))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                // Robolectric shows no system dialog, so the denial is delivered by calling the
                // activity's result callback directly.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            rule.waitFor(hasText("Notifications are required to alert you when doses are due."))
        }
    }
}
