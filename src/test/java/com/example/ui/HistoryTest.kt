/*
 * Exercises the History screen and the More menu's data actions on a launched app, with dose logs
 * written beforehand at chosen days and hours relative to the start of today. Logs go either
 * through the repository, which records them at the current time, or straight into the DAO with
 * both times in the past. Tests then wait for the timeline count or scorecard text and check the
 * repository's contents. launch also returns the activity's MedicationViewModel, whose
 * adherenceStats and lists are read directly to check rate, streak and the doctor report.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.DoseGuardApp
import com.example.MainActivity
import com.example.data.model.*
import com.example.data.model.DoseStatus.*
import com.example.freshApp
import com.example.launchPastTrialNotice
import com.example.ui.screens.buildDoctorReport
import com.example.ui.viewmodel.AdherenceStats
import com.example.ui.viewmodel.MedicationViewModel
import com.example.until
import com.example.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** History and the More menu's data actions, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class HistoryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var app: DoseGuardApp
    private val repo get() = app.repository
    private var scenario: ActivityScenario<MainActivity>? = null
    private val day = 86_400_000L
    /**
     * Every log time below is based on this start of day, taken from the view model's own helper.
     */
    private val today = MedicationViewModel.getStartOfDay(System.currentTimeMillis())
    /**
     * Id from the last med() call; log() attaches its doses to this medication.
     */
    private var medId = 0L

    @Before
    fun setUp() {
        app = freshApp()
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch(): MedicationViewModel {
        scenario = rule.launchPastTrialNotice()
        lateinit var vm: MedicationViewModel
        // ViewModelProvider on the activity returns the instance already held in its
        // ViewModelStore if there is one, otherwise it creates one there.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MedicationViewModel::class.java] }
        return vm
    }

    private fun med(schedules: List<MedicationSchedule> = emptyList()) = runBlocking {
        medId = repo.insertMedicationWithSchedules(Medication(name = "Amoxicillin", dosage = "250 mg", rxNumber = "RX-7"), schedules)
    }

    // A dose `daysAgo` days back at `hour`, recorded now, or (old) acted on at that time too.
    private fun log(daysAgo: Int, status: DoseStatus, hour: Int = 12, old: Boolean = false) = runBlocking {
        // Worked example: daysAgo 1 with hour 8 gives today - 86,400,000 + 28,800,000, which is
        // yesterday at 08:00.
        val at = today - daysAgo * day + hour * 3_600_000L
        // The DAO path stores both of the log's times at `at`, with no schedule id, so range
        // filters see only the past time.
        if (old) app.database.doseDao().insertLog(DoseLog(0, medId, null, "Amoxicillin", "250 mg", at, at, status))
        else repo.recordDoseAction(medId, null, at, status)
    }

    private fun logs() = runBlocking { repo.allLogs.first() }

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * Requires a click action, so a chip or button is hit and not a plain text node with the same
     * label, such as a log's status.
     */
    private fun press(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    private fun history() = tap("nav_tab_history")

    private fun timeline(count: Int) = rule.waitFor(hasText("Medication Log Timeline ($count)"))

    /**
     * Restricted to the scorecard so short values such as "3" do not match digits elsewhere on the
     * screen.
     */
    private fun scored(text: String) = rule.waitFor(hasText(text) and hasAnyAncestor(hasTestTag("history_scorecard")))

    private fun menu(item: String) {
        tap("top_bar_more_options")
        rule.onNodeWithText(item).performClick()
    }

    // History collects adherenceStats; its value is read once `loaded` holds.
    private fun stats(vm: MedicationViewModel, loaded: (AdherenceStats) -> Boolean): AdherenceStats {
        // Each call opens History again, then polls the current value until it reflects the logs
        // the test expects.
        history()
        rule.until { loaded(vm.adherenceStats.value) }
        return vm.adherenceStats.value
    }

    @Test
    fun scorecardShowsRateStreakAndCounts() {
        med()
        // Five logs, with three taken, one skipped and one missed: 3 of 5 gives 60%, and today and
        // yesterday have taken doses while two days ago has none, so the streak is 2 days.
        log(0, TAKEN)
        log(1, TAKEN)
        log(1, TAKEN, hour = 8)
        log(1, SKIPPED, hour = 20)
        log(2, MISSED)
        launch()
        history()
        listOf("60%", "2 days", "3", "2").forEach(::scored)
        timeline(5)
    }

    @Test
    fun rangeAndStatusChipsFilterTheTimeline() {
        med()
        // Logs 3, 20 and 100 days back: the default range shows only the first, last 30 adds the
        // second, and all time shows all three; each status chip then leaves one.
        log(3, TAKEN, old = true)
        log(20, SKIPPED, old = true)
        log(100, MISSED, old = true)
        launch()
        history()
        timeline(1)
        tap("range_chip_last_30")
        timeline(2)
        tap("range_chip_all_time")
        timeline(3)
        press("Missed")
        timeline(1)
        press("Skipped")
        timeline(1)
        press("All")
        timeline(3)
    }

    @Test
    fun shareOpensChooserWithDoctorReport() {
        med()
        log(0, TAKEN)
        val vm = launch()
        history()
        timeline(1)
        scored("1")
        tap("share_report_button")
        tap("confirm_share_report_button")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The String-only getParcelableExtra is deprecated from API 33 but still returns the
        // wrapped intent.
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The expected report is built from the view model's current lists and stats.
        val expected = buildDoctorReport(vm.allMedications.value, vm.allLogs.value, vm.adherenceStats.value)
        // The "Generated:" stamp is to the minute; the rest must match exactly.
        val body = { s: String -> s.lines().filterNot { it.startsWith("Generated:") } }
        assertEquals(body(expected), body(sent.getStringExtra(Intent.EXTRA_TEXT)!!))
        // Also confirms that the medication's Rx number appears in the report.
        assertTrue(expected.contains("Rx #: RX-7"))
    }

    @Test
    fun deletingOneLogRemovesOnlyIt() {
        med()
        log(0, TAKEN)
        log(1, SKIPPED)
        // Destructuring takes the first two logs in the order allLogs returns them; whichever
        // comes first is deleted.
        val (first, second) = logs()
        val item = hasTestTag("log_item_${first.id}")
        launch()
        history()
        rule.waitFor(item)
        // The delete icon is searched only inside that log's item, since the same description
        // repeats on other items.
        rule.onNode(hasContentDescription("Delete Log") and hasAnyAncestor(item)).performClick()
        rule.waitFor(item, gone = true)
        rule.onNodeWithTag("log_item_${second.id}").assertExists()
        assertEquals(listOf(second.id), logs().map { it.id })
    }

    @Test
    fun deleteAllLogsAsksFirst() {
        med()
        log(0, TAKEN)
        launch()
        history()
        timeline(1)
        menu("Delete all logs")
        rule.onNodeWithText("Delete logs?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        timeline(1)
        menu("Delete all logs")
        // An exact text match with a click action picks the dialog's Delete button, not the Delete
        // all logs menu item.
        press("Delete")
        rule.waitFor(hasText("History logs cleared."))
        timeline(0)
        assertTrue(logs().isEmpty())
    }

    @Test
    fun clearAllDataAsksFirst() {
        med()
        log(0, TAKEN)
        launch()
        menu("Clear all data")
        rule.onNodeWithText("Clear all data?").assertExists()
        press("Clear")
        rule.waitFor(hasText("All data has been reset."))
        // Waits until both logs and medications read back empty from the repository.
        rule.until { logs().isEmpty() && runBlocking { repo.allMedications.first() }.isEmpty() }
    }

    @Test
    fun aboutOpensAndCloses() {
        launch()
        menu("About")
        rule.onNodeWithText("About DoseGuard").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.waitFor(hasText("About DoseGuard"), gone = true)
    }

    @Test
    fun rateTruncates() {
        med()
        log(0, TAKEN)
        log(1, TAKEN)
        log(1, SKIPPED, hour = 8)
        // 2 taken of 3 is 66.7%, reported as 66, so the rate is cut, not rounded.
        assertEquals(66, stats(launch()) { it.totalDoses == 3 }.adherencePercent)
    }

    @Test
    fun rateFallsBackToTodaysDoses() {
        med(listOf(MedicationSchedule(medicationId = 0, timeHour = 23, timeMinute = 59)))
        val vm = launch()
        // No counted log: today's one untaken dose gives 0; with no dose today it is 100.
        assertEquals(0, stats(vm) { it.totalDoses == 1 }.adherencePercent)
        // Clearing data removes the medication, leaving no dose today; the predicate waits for
        // totalDoses 0 before the rate is read.
        vm.clearAllData()
        assertEquals(100, stats(vm) { it.totalDoses == 0 }.adherencePercent)
    }

    @Test
    fun streakCountsTakenDaysBackFromTodayOrYesterday() {
        med()
        // Taken on days 1, 2 and 4 back, so day 3 has none.
        listOf(1, 2, 4).forEach { log(it, TAKEN) }
        val vm = launch()
        // Nothing taken today: the count starts yesterday. A day without a taken dose ends it.
        assertEquals(2, stats(vm) { it.takenDoses == 3 }.streakDays)
        log(0, TAKEN)
        // Taking today's dose extends the run to days 0, 1 and 2, which makes 3.
        assertEquals(3, stats(vm) { it.takenDoses == 4 }.streakDays)
    }
}
