package com.example.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.DoseGuardApp
import com.example.MainActivity
import com.example.data.local.AppDatabase
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.ui.screens.buildDoctorReport
import com.example.ui.viewmodel.AdherenceStats
import com.example.ui.viewmodel.MedicationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 8: History's scorecard, filters, report, log deletion and the More menu, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HistoryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DoseGuardApp>()
    private val repo get() = app.repository
    private var scenario: ActivityScenario<MainActivity>? = null
    private val day = 86_400_000L
    private val today = MedicationViewModel.getStartOfDay(System.currentTimeMillis())

    @Before
    fun freshDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        scenario?.close()
        app.database.close()
    }

    // Seeds a running trial (the gate stays in force), launches MainActivity, dismisses the notice.
    private fun launch(): MedicationViewModel {
        val now = System.currentTimeMillis()
        app.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_initialized", true).putBoolean("trial_checked", true)
            .putBoolean("cached_trial_active", true)
            .putLong("trial_expires_epoch", now + 3 * day).putLong("trial_last_known_epoch", now)
            .commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasTestTag("trial_dismiss_button"))
        rule.onNodeWithTag("trial_dismiss_button").performClick()
        var vm: MedicationViewModel? = null
        scenario!!.onActivity { vm = ViewModelProvider(it)[MedicationViewModel::class.java] }
        return vm!!
    }

    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }

    private fun med(schedules: List<MedicationSchedule> = emptyList()): Long = runBlocking {
        repo.insertMedicationWithSchedules(
            Medication(name = "Amoxicillin", dosage = "250 mg", purpose = "Infection", doctorName = "Dr. Lee", rxNumber = "RX-7"),
            schedules
        )
    }

    // A dose `daysAgo` days back at `hour`, recorded now.
    private fun log(medId: Long, daysAgo: Int, status: DoseStatus, hour: Int = 12) = runBlocking {
        repo.recordDoseAction(medId, null, today - daysAgo * day + hour * 3_600_000L, status)
    }

    // A log whose dose and action both lie `daysAgo` days back.
    private fun oldLog(medId: Long, daysAgo: Int, status: DoseStatus) = runBlocking {
        val at = today - daysAgo * day + 12 * 3_600_000L
        app.database.doseDao().insertLog(DoseLog(medicationId = medId, medicationName = "Amoxicillin", dosage = "250 mg",
            scheduledEpochMillis = at, actionEpochMillis = at, status = status))
    }

    private fun logs() = runBlocking { repo.allLogs.first() }

    private fun history() = rule.onNodeWithTag("nav_tab_history").performClick()

    private fun timeline(count: Int) = waitFor(hasText("Medication Log Timeline ($count)"))

    private fun scored(text: String) = waitFor(hasText(text) and hasAnyAncestor(hasTestTag("history_scorecard")))

    private fun menu(item: String) {
        rule.onNodeWithTag("top_bar_more_options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    // Subscribes to adherenceStats until `loaded` holds, then gives the value.
    private fun stats(vm: MedicationViewModel, loaded: (AdherenceStats) -> Boolean): AdherenceStats {
        val job = CoroutineScope(Dispatchers.Main).launch { vm.adherenceStats.collect {} }
        try {
            rule.waitUntil(10_000) { loaded(vm.adherenceStats.value) }
        } finally {
            job.cancel()
        }
        return vm.adherenceStats.value
    }

    @Test
    fun scorecardShowsRateStreakAndCounts() {
        val id = med()
        log(id, 0, DoseStatus.TAKEN)
        log(id, 1, DoseStatus.TAKEN)
        log(id, 1, DoseStatus.TAKEN, hour = 8)
        log(id, 1, DoseStatus.SKIPPED, hour = 20)
        log(id, 2, DoseStatus.MISSED)
        launch()
        history()
        scored("60%")
        scored("2 days")
        scored("3")
        scored("2")
        timeline(5)
    }

    @Test
    fun rangeAndStatusChipsFilterTheTimeline() {
        val id = med()
        oldLog(id, 3, DoseStatus.TAKEN)
        oldLog(id, 20, DoseStatus.SKIPPED)
        oldLog(id, 100, DoseStatus.MISSED)
        launch()
        history()
        timeline(1)
        rule.onNodeWithTag("range_chip_last_30").performClick()
        timeline(2)
        rule.onNodeWithTag("range_chip_all_time").performClick()
        timeline(3)
        rule.onNode(hasText("Missed") and hasClickAction()).performClick()
        timeline(1)
        rule.onNode(hasText("Skipped") and hasClickAction()).performClick()
        timeline(1)
        rule.onNode(hasText("All") and hasClickAction()).performClick()
        timeline(3)
    }

    @Test
    fun shareOpensChooserWithDoctorReport() {
        log(med(), 0, DoseStatus.TAKEN)
        val vm = launch()
        history()
        timeline(1)
        scored("1")
        rule.onNodeWithTag("share_report_button").performClick()
        rule.onNodeWithTag("confirm_share_report_button").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val expected = buildDoctorReport(vm.allMedications.value, vm.allLogs.value, vm.adherenceStats.value)
        // The "Generated:" stamp is to the minute; the rest must match exactly.
        val body = { s: String -> s.lines().filterNot { it.startsWith("Generated:") } }
        assertEquals(body(expected), body(sent.getStringExtra(Intent.EXTRA_TEXT)!!))
        assertTrue(expected.contains("Rx #: RX-7"))
    }

    @Test
    fun deletingOneLogRemovesOnlyIt() {
        val id = med()
        log(id, 0, DoseStatus.TAKEN)
        log(id, 1, DoseStatus.SKIPPED)
        val (first, second) = logs()
        launch()
        history()
        waitFor(hasTestTag("log_item_${first.id}"))
        rule.onNode(hasContentDescription("Delete Log") and hasAnyAncestor(hasTestTag("log_item_${first.id}"))).performClick()
        waitFor(hasTestTag("log_item_${first.id}"), gone = true)
        rule.onNodeWithTag("log_item_${second.id}").assertExists()
        assertEquals(listOf(second.id), logs().map { it.id })
    }

    @Test
    fun deleteAllLogsAsksFirst() {
        log(med(), 0, DoseStatus.TAKEN)
        launch()
        history()
        timeline(1)
        menu("Delete all logs")
        rule.onNodeWithText("Delete logs?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        timeline(1)
        menu("Delete all logs")
        rule.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitFor(hasText("History logs cleared."))
        timeline(0)
        assertTrue(logs().isEmpty())
    }

    @Test
    fun clearAllDataAsksFirst() {
        log(med(), 0, DoseStatus.TAKEN)
        launch()
        menu("Clear all data")
        rule.onNodeWithText("Clear all data?").assertExists()
        rule.onNode(hasText("Clear") and hasClickAction()).performClick()
        waitFor(hasText("All data has been reset."))
        assertTrue(logs().isEmpty())
        assertTrue(runBlocking { repo.allMedications.first() }.isEmpty())
    }

    @Test
    fun aboutOpensAndCloses() {
        launch()
        menu("About")
        rule.onNodeWithText("About DoseGuard").assertExists()
        rule.onNodeWithText("OK").performClick()
        waitFor(hasText("About DoseGuard"), gone = true)
    }

    @Test
    fun rateTruncates() {
        val id = med()
        log(id, 0, DoseStatus.TAKEN)
        log(id, 1, DoseStatus.TAKEN)
        log(id, 1, DoseStatus.SKIPPED, hour = 8)
        assertEquals(66, stats(launch()) { it.totalDoses == 3 }.adherencePercent)
    }

    @Test
    fun rateFallsBackToTodaysDoses() {
        med(listOf(MedicationSchedule(medicationId = 0, timeHour = 23, timeMinute = 59)))
        val vm = launch()
        // No counted log: today's one untaken dose gives 0; with no dose today it is 100.
        assertEquals(0, stats(vm) { it.totalDoses == 1 }.adherencePercent)
        vm.clearAllData()
        assertEquals(100, stats(vm) { it.totalDoses == 0 }.adherencePercent)
    }

    @Test
    fun streakCountsTakenDaysBackFromTodayOrYesterday() {
        val id = med()
        listOf(1, 2, 5).forEach { log(id, it, DoseStatus.TAKEN) }
        val vm = launch()
        // Two days without a taken dose end the streak; a single such day is bridged.
        assertEquals(2, stats(vm) { it.takenDoses == 3 }.streakDays)
        log(id, 3, DoseStatus.TAKEN)
        assertEquals(4, stats(vm) { it.takenDoses == 4 }.streakDays)
    }
}
