package com.example.ui

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.DoseGuardApp
import com.example.MainActivity
import com.example.data.local.AppDatabase
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import java.util.Calendar
import kotlinx.coroutines.flow.first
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

/** Issue 7: the Cabinet, the add/edit dialog and the Refills screen, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CabinetTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DoseGuardApp>()
    private val repo get() = app.repository
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshDatabase() {
        // The database is a process-wide singleton: each test gets its own in its own files.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        scenario?.close()
        app.database.close()
    }

    // Seeds a running trial (the gate stays in force), launches MainActivity, dismisses the notice.
    private fun launch() {
        val now = System.currentTimeMillis()
        app.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_initialized", true).putBoolean("trial_checked", true)
            .putBoolean("cached_trial_active", true)
            .putLong("trial_expires_epoch", now + 3 * 86_400_000L).putLong("trial_last_known_epoch", now)
            .commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasTestTag("trial_dismiss_button"))
        rule.onNodeWithTag("trial_dismiss_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("trial_dismiss_button").fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }

    private fun seed(name: String, stock: Int = 30, threshold: Int = 5): Long = runBlocking {
        repo.insertMedicationWithSchedules(
            Medication(name = name, dosage = "10 mg", totalStock = stock, refillThreshold = threshold),
            listOf(MedicationSchedule(medicationId = 0, timeHour = 8, timeMinute = 0))
        )
    }

    private fun stored(id: Long) = runBlocking { repo.getMedicationWithSchedulesById(id) }

    private fun tab(name: String) = rule.onNodeWithTag("nav_tab_$name").performClick()

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun named(text: String) = hasText(text, substring = true)

    @Test
    fun addedMedicationShowsInCabinetAndToday() {
        launch()
        // 1 = Mon .. 7 = Sun; the second time keeps today and drops three other days.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        rule.onNodeWithTag("top_bar_add_med_button").performClick()
        type("med_name_input", "Lisinopril")
        type("med_dosage_input", "10 mg")
        click("add_dose_time_button")
        type("dose_hour_input_0", "7")
        type("dose_hour_input_1", "20")
        type("dose_minute_input_1", "30")
        val dropped = (1..7).filter { it != today }.take(3)
        dropped.forEach { click("dose_day_1_$it") }
        click("save_med_button")
        // Both doses show on Today.
        rule.waitUntil(10_000) { rule.onAllNodes(named("Lisinopril")).fetchSemanticsNodes().size >= 2 }

        val med = runBlocking { repo.allMedications.first() }.single()
        val times = stored(med.id)!!.schedules.sortedBy { it.timeHour }
        assertEquals(listOf(7, 20), times.map { it.timeHour })
        assertEquals("1,2,3,4,5,6,7", times[0].daysOfWeek)
        assertEquals((1..7).filter { it !in dropped }.joinToString(","), times[1].daysOfWeek)

        tab("medications")
        waitFor(hasText("7:00 AM, 8:30 PM"))
        rule.onNodeWithTag("medication_card_${med.id}").assert(hasAnyDescendant(hasText("Lisinopril")))
    }

    @Test
    fun blankNameIsRefused() {
        launch()
        rule.onNodeWithTag("top_bar_add_med_button").performClick()
        type("med_dosage_input", "5 mg")
        click("save_med_button")
        rule.onNodeWithText("Name and dosage are required.").assertExists()
        click("cancel_med_button")
        assertTrue(runBlocking { repo.allMedications.first() }.isEmpty())
    }

    @Test
    fun editChangesFieldsAndTimes() {
        val id = seed("Metformin")
        launch()
        tab("medications")
        rule.onNodeWithTag("edit_med_button_$id").performClick()
        type("med_name_input", "Metformin XR")
        type("dose_hour_input_0", "9")
        click("add_dose_time_button")
        type("dose_hour_input_1", "21")
        click("save_med_button")
        waitFor(hasText("9:00 AM, 9:00 PM"))
        rule.onNodeWithTag("medication_card_$id").assert(hasAnyDescendant(hasText("Metformin XR")))
        val saved = stored(id)!!
        assertEquals("Metformin XR", saved.medication.name)
        assertEquals(listOf(9, 21), saved.schedules.map { it.timeHour }.sorted())
    }

    @Test
    fun pausingLeavesActiveAndToday() {
        val id = seed("Atorvastatin")
        launch()
        waitFor(named("Atorvastatin"))
        tab("medications")
        rule.onNodeWithTag("med_active_switch_$id").performClick()
        rule.waitUntil(5_000) { stored(id)?.medication?.isActive == false }
        rule.onNodeWithTag("med_filter_active").performClick()
        waitFor(hasTestTag("medication_card_$id"), gone = true)
        rule.onNodeWithTag("med_filter_all").performClick()
        rule.onNodeWithTag("medication_card_$id").assert(hasAnyDescendant(hasText("Paused")))
        tab("today")
        waitFor(named("Atorvastatin"), gone = true)
    }

    @Test
    fun lowStockFilterAndRefillsScreen() {
        val plenty = seed("Aspirin", stock = 50)
        val low = seed("Warfarin", stock = 5, threshold = 5)
        launch()
        tab("medications")
        rule.onNodeWithTag("med_filter_low_stock").performClick()
        waitFor(hasTestTag("medication_card_$plenty"), gone = true)
        rule.onNodeWithTag("medication_card_$low").assertExists()
        tab("refills")
        waitFor(hasTestTag("refill_card_$low"))
        val lowTop = rule.onNodeWithTag("refill_card_$low").fetchSemanticsNode().boundsInRoot.top
        val plentyTop = rule.onNodeWithTag("refill_card_$plenty").fetchSemanticsNode().boundsInRoot.top
        assertTrue("low stock first", lowTop < plentyTop)
        rule.onNodeWithTag("refill_card_$low").assert(hasAnyDescendant(hasText("LOW")))
    }

    @Test
    fun refillAndSetStockChangeStoredStock() {
        val id = runBlocking {
            repo.insertMedicationWithSchedules(
                Medication(name = "Levothyroxine", dosage = "50 mcg", totalStock = 3, rxNumber = "RX-42", pharmacyContact = "555-0100"),
                emptyList()
            )
        }
        launch()
        tab("refills")
        waitFor(hasTestTag("refill_card_$id"))
        rule.onNodeWithTag("refill_card_$id").assert(hasAnyDescendant(hasText("Rx #: RX-42")))
            .assert(hasAnyDescendant(hasText("Pharmacy: 555-0100")))
        rule.onNodeWithTag("refill_add_button_$id").performClick()
        rule.waitUntil(5_000) { stored(id)?.medication?.totalStock == 33 }
        type("refill_amount_input_$id", "12")
        rule.onNodeWithTag("refill_set_button_$id").performClick()
        rule.waitUntil(5_000) { stored(id)?.medication?.totalStock == 12 }
        waitFor(hasText("Stock: 12 / threshold 5"))
        tab("medications")
        rule.onNodeWithTag("refill_med_button_$id").performClick()
        rule.waitUntil(5_000) { stored(id)?.medication?.totalStock == 42 }
    }

    @Test
    fun deleteAsksThenRemoves() {
        val id = seed("Ibuprofen")
        launch()
        tab("medications")
        rule.onNodeWithTag("delete_med_button_$id").performClick()
        rule.onNodeWithText("Delete Ibuprofen?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithTag("medication_card_$id").assertExists()
        rule.onNodeWithTag("delete_med_button_$id").performClick()
        rule.onNodeWithTag("confirm_delete_med_button").performClick()
        waitFor(hasTestTag("medication_card_$id"), gone = true)
        rule.waitUntil(5_000) { stored(id) == null }
    }
}
