/*
 * Checks the licence gate in two layers: first LicenseManager's offline trial evaluation and
 * version comparison, driven by seeding trial keys in the app_license_vault preferences; then the
 * whole app launched from MainActivity, with its licence server URL set through a system property
 * to a refusing stub, to a port where nothing listens, or to an inline HttpServer that answers
 * only update checks. Each UI test sets the property before launching, then waits on Compose
 * semantics for text, tags or enabled buttons. It reads the preferences to confirm what was or was
 * not stored. tearDown closes the activity, stops any server and restores the property.
 */
package com.example.license

import LicenseServerStub
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.freshApp
import com.example.launchPastTrialNotice
import com.example.seedRunningTrial
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The licence gate: LicenseManager's offline trial rules, then the app started from MainActivity
 * against LicenseServerStub (which refuses everything) or against a port where nothing listens.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class LicenseGateTest {
    /**
     * The empty rule starts no activity; each test launches MainActivity itself through
     * ActivityScenario, and the rule's finders work on whatever that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Tests write trial keys here before building a LicenseManager, and read is_activated,
     * license_key and the trial fields here afterwards.
     */
    private val prefs = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
    /**
     * Captured when the test instance is built, before any test changes the property, so tearDown
     * can restore or clear it and the next test starts from the same URL.
     */
    private val savedUrl: String? = System.getProperty(URL_PROPERTY)
    /**
     * Kept in fields so tearDown can stop and close them even when a test fails midway; both stay
     * null in tests that never start them.
     */
    private var server: HttpServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        freshApp()
    }

    @After
    fun tearDown() {
        scenario?.close()
        server?.stop(0)
        // Restoring rather than always clearing keeps a value that was set before the test in
        // place for later tests.
        if (savedUrl == null) System.clearProperty(URL_PROPERTY) else System.setProperty(URL_PROPERTY, savedUrl)
    }

    // ── LicenseManager ──────────────────────────────────────────────────────

    @Test
    fun offlineTrial_neverInitialised_requiresInternet() {
        // Nothing is seeded, so trial_initialized is absent and the manager asks for the one-time
        // online start instead of granting a trial.
        val result = LicenseManager(context).evaluateOfflineTrial()
        assertTrue(result.requiresInternetInit)
        assertFalse(result.trialActive)
        assertEquals("One-time internet connection required to start your free trial.", result.message)
    }

    @Test
    fun offlineTrial_clockRollback_voidsTrial() {
        val now = System.currentTimeMillis()
        seedTrial(expires = now + 3 * DAY, lastKnown = now)
        val manager = LicenseManager(context)
        // The last known time is now and the check runs 120,000 ms (two minutes) earlier, so the
        // clock appears to have gone backwards; the flag is persisted and the state loses
        // authorisation.
        val result = manager.evaluateOfflineTrial(now - 2 * 60_000L)
        assertTrue(result.isRollbackDetected)
        assertFalse(result.trialActive)
        assertTrue(prefs.getBoolean("clock_rollback_detected", false))
        assertFalse(manager.getCurrentState().isAuthorized)
    }

    @Test
    fun offlineTrial_expired() {
        val now = System.currentTimeMillis()
        // An expiry one millisecond in the past already counts as expired and reports daysLeft 0.
        seedTrial(expires = now - 1, lastKnown = now - DAY)
        val manager = LicenseManager(context)
        val result = manager.evaluateOfflineTrial(now)
        assertFalse(result.trialActive)
        assertEquals(0, result.daysLeft)
        assertEquals("Trial has expired.", result.message)
        assertFalse(manager.getCurrentState().isAuthorized)
    }

    @Test
    fun offlineTrial_daysLeft_advancesLastKnownTime() {
        val now = System.currentTimeMillis()
        // Expiry is 2.5 days away (2 * DAY + DAY / 2 = 216,000,000 ms) and the result is 3 days,
        // so a part day counts as a whole one; the last known time starts an hour behind so the
        // check below shows evaluation moves it to the time passed in.
        seedTrial(expires = now + 2 * DAY + DAY / 2, lastKnown = now - 3_600_000L)
        val manager = LicenseManager(context)
        val result = manager.evaluateOfflineTrial(now)
        assertTrue(result.trialActive)
        assertEquals(3, result.daysLeft)
        assertEquals(now, prefs.getLong("trial_last_known_epoch", 0L))
        assertTrue(manager.getCurrentState().isAuthorized)
    }

    @Test
    fun isNewerVersion() {
        // Parts compare as numbers, not text: 1.0.10 beats 1.0.9 and a leading v does not stop the
        // comparison; 1.1 beats 1.0.1 despite having fewer parts, a trailing .0 adds nothing,
        // equal versions are not newer, and an empty string is not newer than 1.0.1.
        val manager = LicenseManager(context)
        assertTrue(manager.isNewerVersion("1.0.2", "1.0.1"))
        assertTrue(manager.isNewerVersion("1.1", "1.0.1"))
        assertTrue(manager.isNewerVersion("2.0.0", "1.9.9"))
        assertTrue(manager.isNewerVersion("v1.0.10", "1.0.9"))
        assertFalse(manager.isNewerVersion("1.0.1", "1.0.1"))
        assertFalse(manager.isNewerVersion("1.0.1.0", "1.0.1"))
        assertFalse(manager.isNewerVersion("1.0", "1.0.1"))
        assertFalse(manager.isNewerVersion("", "1.0.1"))
    }

    // ── The app behind the gate ─────────────────────────────────────────────

    @Test
    fun refusingServer_mandatoryActivation_refusesEmptyAndUnknownKeys() {
        // Port 0 lets the stub take any free port; the app is then pointed at the port it actually
        // got.
        server = LicenseServerStub.start(0)
        launch(server!!.address.port)
        // With every licence call refused, the app shows the mandatory activation dialog, which
        // has no close button.
        waitForText("Trial Expired — License Required")
        compose.onNodeWithTag("activation_close_button").assertDoesNotExist()

        // The button is clicked only once enabled, because a click on a disabled node does nothing
        // and the empty-key message would never appear.
        waitForEnabled("activation_activate_button")
        compose.onNodeWithTag("activation_activate_button").performClick()
        waitForText("License key cannot be empty.")

        // A non-empty key passes the empty check and reaches the stub, which refuses it; the
        // dialog stays up and is_activated stays false.
        compose.onNodeWithTag("activation_key_field").performTextInput("DOSE-TEST-0000")
        compose.onNodeWithTag("activation_activate_button").performClick()
        waitForText("License key not recognised.")
        compose.onNodeWithText("Trial Expired — License Required").assertExists()
        assertFalse(prefs.getBoolean("is_activated", false))
    }

    @Test
    fun noServer_handshake_retryStaysOffline() {
        // Nothing listens on this port, so the first-start handshake fails and shows the offline
        // message.
        launch(deadPort())
        waitForText(OFFLINE_MESSAGE)
        waitForEnabled("handshake_retry_button")
        // Retrying against the same dead port fails again: the error stays and trial_initialized
        // is still unset, so the failed retry did not start a trial.
        compose.onNodeWithTag("handshake_retry_button").performClick()
        waitForEnabled("handshake_retry_button")
        compose.onNodeWithTag("handshake_error_message").assertExists()
        waitForText(OFFLINE_MESSAGE)
        assertFalse(prefs.getBoolean("trial_initialized", false))

        // Skipping opens the activation dialog, which can be closed here
        compose.onNodeWithTag("handshake_skip_button").performClick()
        // Unlike the expired-trial dialog in the first UI test, this one offers a close button.
        waitForTag("activation_close_button")
    }

    @Test
    fun runningTrial_statusDialog_updateCheckAndUnbind() {
        // Only the property is set here, because launchPastTrialNotice starts the activity itself;
        // the dead port makes the update check below fail.
        useServer(deadPort())
        scenario = compose.launchPastTrialNotice()
        compose.onNodeWithTag("top_bar_more_options").performClick()
        // The more-options menu shows the trial state as an item label, here with three days left.
        waitForText("Trial Active (3d left)")
        compose.onNodeWithText("Trial Active (3d left)").performClick()
        waitForTag("license_status_dialog")

        waitForEnabled("status_check_updates_button")
        // performScrollTo brings the button into view inside the dialog before the click.
        compose.onNodeWithTag("status_check_updates_button").performScrollTo().performClick()
        waitForText("Could not reach update server. Please check internet.")

        compose.onNodeWithTag("status_unbind_button").performScrollTo().performClick()
        waitForText("Unbind this Hardware Device?")
        compose.onNodeWithTag("status_unbind_confirm_button").performClick()
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("license_status_dialog").fetchSemanticsNodes().isEmpty() }
        // After unbinding, license_key reads back as an empty string rather than the null default,
        // so it is overwritten and not removed.
        assertEquals("", prefs.getString("license_key", null))
        assertFalse(prefs.getBoolean("is_activated", false))
    }

    @Test
    fun trialNotice_activateOpensTheActivationDialog() {
        // With a trial seeded before launch, the app shows the trial notice and its activate
        // button instead of the handshake.
        seedRunningTrial(context)
        launch(deadPort())
        waitForTag("trial_activate_button")
        compose.onNodeWithTag("trial_activate_button").performClick()
        waitForTag("activation_close_button")
        compose.onNodeWithTag("activation_close_button").performClick()
        // Closing removes the activation dialog node entirely, which the wait checks by an empty
        // node list.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("activation_dialog").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newerVersion_updateDialogOpensItsDownload() {
        // Only the update check is answered; the trial check gets no answer and stays offline.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request to this path lands here; an update check is recognised by check_update
            // in the body, and anything else gets 503, so the trial check stays offline.
            createContext("/apps_suite/license.php") { exchange ->
                val isUpdate = "check_update" in exchange.requestBody.readBytes().decodeToString()
                val reply = if (isUpdate) """{"success":true,"latest_version":"9.0.0","download_url":"files/app.apk"}""" else "unavailable"
                // The reply is ASCII, so its character count equals its byte count and serves as
                // the Content-Length.
                exchange.sendResponseHeaders(if (isUpdate) 200 else 503, reply.length.toLong())
                exchange.responseBody.use { it.write(reply.toByteArray()) }
            }
            start()
        }
        seedRunningTrial(context)
        launch(server!!.address.port)
        // The test expects the reported 9.0.0 to count as newer, which opens the update dialog
        // with its download button.
        waitForTag("update_download_button")
        compose.onNodeWithTag("update_download_button").performClick()
        // Robolectric records started activities on the application's shadow instead of running
        // them, so the VIEW intent can be read back here.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:${server!!.address.port}/apps_suite/files/app.apk", opened.dataString)
    }

    /**
     * Writes the three trial keys directly; commit is synchronous, so they are stored before the
     * test builds its LicenseManager.
     */
    private fun seedTrial(expires: Long, lastKnown: Long) {
        prefs.edit()
            .putBoolean("trial_initialized", true)
            .putLong("trial_expires_epoch", expires)
            .putLong("trial_last_known_epoch", lastKnown)
            .commit()
    }

    // A port that was free a moment ago, so nothing answers there
    private fun deadPort(): Int {
        // Starting the stub on port 0 and stopping it at once yields a port number that was free a
        // moment ago.
        val probe = LicenseServerStub.start(0)
        val port = probe.address.port
        probe.stop(0)
        return port
    }

    /**
     * This is the licence URL the app uses during the test; tearDown puts back whatever was set
     * before.
     */
    private fun useServer(port: Int) = System.setProperty(URL_PROPERTY, "http://127.0.0.1:$port/apps_suite/license.php")

    private fun launch(port: Int) {
        useServer(port)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls the semantics tree until a node with exactly this text exists, failing after TIMEOUT
     * (15 s).
     */
    private fun waitForText(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until the tagged node is enabled, not just present, since a disabled button exists in
     * the tree but ignores clicks.
     */
    private fun waitForEnabled(tag: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val URL_PROPERTY = "doseguard.license_server_url"
        const val OFFLINE_MESSAGE = "One-time internet connection required to start your free trial."
        /**
         * 24 * 60 * 60 * 1000 ms.
         */
        const val DAY = 86_400_000L
        const val TIMEOUT = 15_000L
    }
}
