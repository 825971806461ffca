/*
 * Drives the medicine cabinet through the app's own screens after the trial notice: adding and
 * editing medications with several dose times, refusing a blank name, pausing, low-stock
 * filtering, refills and deletion. Medications are either seeded straight into the repository or
 * entered through the add/edit dialog. Each test checks both what the UI shows and what the
 * repository then holds, polling until the stored values match. The helpers wrap tag lookups so
 * that fields are replaced rather than appended to, and so that clicks inside the tall dialog go
 * through semantics.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.DoseGuardApp
import com.example.MainActivity
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.freshApp
import com.example.launchPastTrialNotice
import com.example.until
import com.example.waitFor
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Cabinet, the add/edit dialog and the Refills screen, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class CabinetTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var app: DoseGuardApp
    /**
     * A getter, so app.repository is read only after setUp has assigned app.
     */
    private val repo get() = app.repository
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        app = freshApp()
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        scenario = rule.launchPastTrialNotice()
    }

    /**
     * Inserts a medication with one 8:00 schedule and returns its id; rx fills both the Rx number
     * and the pharmacy contact, so the refill card shows it twice.
     */
    private fun seed(name: String, stock: Int = 30, threshold: Int = 5, rx: String = ""): Long = runBlocking {
        repo.insertMedicationWithSchedules(
            Medication(name = name, dosage = "10 mg", totalStock = stock, refillThreshold = threshold, rxNumber = rx, pharmacyContact = rx),
            listOf(MedicationSchedule(medicationId = 0, timeHour = 8, timeMinute = 0))
        )
    }

    private fun stored(id: Long) = runBlocking { repo.getMedicationWithSchedulesById(id) }

    private fun tab(name: String) = tap("nav_tab_$name")

    /**
     * Replaces rather than types, so a field that already holds a value, such as an existing hour,
     * is overwritten.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    // Inside the tall dialog a touch can land outside its window, so the click goes by semantics.
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * Substring match, so a node whose text holds the name among other words still counts.
     */
    private fun named(text: String) = hasText(text, substring = true)

    private fun has(tag: String, text: String) = rule.onNodeWithTag(tag).assert(hasAnyDescendant(hasText(text)))

    /**
     * The top edge in root coordinates, used to compare the on-screen order of two cards.
     */
    private fun top(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun addedMedicationShowsInCabinetAndToday() {
        launch()
        // 1 = Mon .. 7 = Sun; the second time keeps today and drops three other days.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        tap("top_bar_add_med_button")
        type("med_name_input", "Lisinopril")
        type("med_dosage_input", "10 mg")
        // Adds a second time row, index 1, whose hour and minute fields are filled next.
        click("add_dose_time_button")
        type("dose_hour_input_0", "7")
        type("dose_hour_input_1", "20")
        type("dose_minute_input_1", "30")
        // Drops the first three days other than today; on a Tuesday (today = 2) that is 1, 3 and
        // 4, leaving 2,5,6,7 for the 20:30 dose.
        val dropped = (1..7).filter { it != today }.take(3)
        dropped.forEach { click("dose_day_1_$it") }
        tap("save_med_button")
        // Both doses show on Today.
        rule.until { rule.onAllNodes(named("Lisinopril")).fetchSemanticsNodes().size >= 2 }

        // single() also asserts that the dialog stored exactly one medication.
        val med = runBlocking { repo.allMedications.first() }.single()
        val times = stored(med.id)!!.schedules.sortedBy { it.timeHour }
        assertEquals(listOf(7, 20), times.map { it.timeHour })
        // The first time kept every day; only the second lost the three clicked days.
        assertEquals("1,2,3,4,5,6,7", times[0].daysOfWeek)
        assertEquals((1..7).filter { it !in dropped }.joinToString(","), times[1].daysOfWeek)

        tab("medications")
        // The cabinet lists a medication's times joined in 12-hour form.
        rule.waitFor(hasText("7:00 AM, 8:30 PM"))
        has("medication_card_${med.id}", "Lisinopril")
    }

    @Test
    fun blankNameIsRefused() {
        launch()
        tap("top_bar_add_med_button")
        type("med_dosage_input", "5 mg")
        tap("save_med_button")
        // Only the dosage is filled, so saving shows the error and stores nothing; cancel then
        // closes the dialog.
        rule.onNodeWithText("Name and dosage are required.").assertExists()
        tap("cancel_med_button")
        assertTrue(runBlocking { repo.allMedications.first() }.isEmpty())
    }

    @Test
    fun editChangesFieldsAndTimes() {
        val id = seed("Metformin")
        launch()
        tab("medications")
        tap("edit_med_button_$id")
        type("med_name_input", "Metformin XR")
        // The seeded 8:00 row is index 0; its hour becomes 9, and a new row at 21 follows, so the
        // card reads 9:00 AM, 9:00 PM.
        type("dose_hour_input_0", "9")
        click("add_dose_time_button")
        type("dose_hour_input_1", "21")
        tap("save_med_button")
        rule.waitFor(hasText("9:00 AM, 9:00 PM"))
        has("medication_card_$id", "Metformin XR")
        val saved = stored(id)!!
        assertEquals("Metformin XR", saved.medication.name)
        assertEquals(listOf(9, 21), saved.schedules.map { it.timeHour }.sorted())
    }

    @Test
    fun pausingLeavesActiveAndToday() {
        val id = seed("Atorvastatin")
        launch()
        rule.waitFor(named("Atorvastatin"))
        tab("medications")
        tap("med_active_switch_$id")
        // The switch stores isActive false; the filter step waits for that stored value first.
        rule.until { stored(id)?.medication?.isActive == false }
        tap("med_filter_active")
        // The active filter hides the paused card; the all filter shows it again, marked Paused.
        rule.waitFor(hasTestTag("medication_card_$id"), gone = true)
        tap("med_filter_all")
        has("medication_card_$id", "Paused")
        tab("today")
        // A paused medication also drops off Today.
        rule.waitFor(named("Atorvastatin"), gone = true)
    }

    @Test
    fun lowStockFilterAndRefillsScreen() {
        val plenty = seed("Aspirin", stock = 50)
        // Stock equal to the threshold (5 and 5) counts as low, while Aspirin's 50 does not.
        val low = seed("Warfarin", stock = 5, threshold = 5)
        launch()
        tab("medications")
        tap("med_filter_low_stock")
        rule.waitFor(hasTestTag("medication_card_$plenty"), gone = true)
        rule.onNodeWithTag("medication_card_$low").assertExists()
        tab("refills")
        rule.waitFor(hasTestTag("refill_card_$low"))
        // Low stock sorts first on Refills, so its card's top edge is higher on screen.
        assertTrue("low stock first", top("refill_card_$low") < top("refill_card_$plenty"))
        has("refill_card_$low", "LOW")
    }

    @Test
    fun refillAndSetStockChangeStoredStock() {
        val id = seed("Levothyroxine", stock = 3, rx = "RX-42")
        launch()
        tab("refills")
        rule.waitFor(hasTestTag("refill_card_$id"))
        has("refill_card_$id", "Rx #: RX-42")
        has("refill_card_$id", "Pharmacy: RX-42")
        tap("refill_add_button_$id")
        // The add button raises stock by 30, from 3 to 33.
        rule.until { stored(id)?.medication?.totalStock == 33 }
        type("refill_amount_input_$id", "12")
        tap("refill_set_button_$id")
        // Set replaces the stock with the typed amount instead of adding it.
        rule.until { stored(id)?.medication?.totalStock == 12 }
        rule.waitFor(hasText("Stock: 12 / threshold 5"))
        tab("medications")
        tap("refill_med_button_$id")
        // The cabinet's refill button adds the same 30, from 12 to 42.
        rule.until { stored(id)?.medication?.totalStock == 42 }
    }

    @Test
    fun deleteAsksThenRemoves() {
        val id = seed("Ibuprofen")
        launch()
        tab("medications")
        tap("delete_med_button_$id")
        rule.onNodeWithText("Delete Ibuprofen?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithTag("medication_card_$id").assertExists()
        tap("delete_med_button_$id")
        tap("confirm_delete_med_button")
        rule.waitFor(hasTestTag("medication_card_$id"), gone = true)
        // stored returns null only once the medication is gone from the repository, not just from
        // the screen.
        rule.until { stored(id) == null }
    }
}
