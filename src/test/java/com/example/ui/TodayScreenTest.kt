/*
 * Covers the Today screen of a launched app: time-slot grouping, taking, undoing, skipping and
 * snoozing a dose, taking all due doses, logging an as-needed dose, moving between days and the
 * refill banner. Medications are inserted through the repository with one schedule each. Dose
 * cards are found by schedule id, so the id from scheduleOf ties a card to its data. Each test
 * runs inside onToday, which launches past the trial notice, waits for the screen and closes the
 * activity afterwards; the card text is then compared with logs and stock read back from the
 * repository.
 */
package com.example.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.DoseGuardApp
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.freshApp
import com.example.launchPastTrialNotice
import com.example.waitFor
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for the whole list; a width qualifier as well freezes dialogs with text fields
// under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "h1400dp")
class TodayScreenTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var app: DoseGuardApp
    private val repo get() = app.repository

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * Defaults to every day, 1 to 7, and 30 in stock, so one take leaves 29.
     */
    private fun addMed(name: String, hour: Int, minute: Int = 0, days: String = "1,2,3,4,5,6,7", stock: Int = 30): Long =
        runBlocking {
            repo.insertMedicationWithSchedules(
                Medication(name = name, dosage = "10 mg", totalStock = stock),
                listOf(MedicationSchedule(medicationId = 0, timeHour = hour, timeMinute = minute, daysOfWeek = days))
            )
        }

    /**
     * single() asserts that the medication has exactly one schedule; dose card tags use this
     * schedule's id.
     */
    private fun scheduleOf(medId: Long) = runBlocking { repo.getMedicationWithSchedulesById(medId)!!.schedules.single().id }
    private fun logs(): List<DoseLog> = runBlocking { repo.allLogs.first() }
    private fun stock(medId: Long) = runBlocking { repo.getMedicationById(medId)!!.totalStock }

    /**
     * Checks presence without failing, unlike assertExists, so the result can go into boolean
     * assertions.
     */
    private fun exists(matcher: SemanticsMatcher) = composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Limits a matcher to one dose card, because labels such as Take Dose or Skip repeat across
     * cards.
     */
    private fun inCard(scheduleId: Long, matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag("dose_card_$scheduleId"))

    /** Launches the app, passes the trial notice and runs [block] on the Today screen. */
    private fun onToday(block: () -> Unit) {
        // use closes the ActivityScenario when block returns or throws.
        composeRule.launchPastTrialNotice().use {
            composeRule.waitFor(hasTestTag("today_screen"))
            block()
        }
    }

    @Test
    fun dosesShowUnderTheirTimeSlots() {
        val morning = scheduleOf(addMed("Metformin", 8))
        val evening = scheduleOf(addMed("Atorvastatin", 19, 30))
        onToday {
            composeRule.waitFor(hasTestTag("dose_card_$evening"))
            // Unclipped bounds give a position even for nodes scrolled out of view.
            fun top(matcher: SemanticsMatcher) = composeRule.onNode(matcher).getUnclippedBoundsInRoot().top
            val tops = listOf(top(hasText("Morning")), top(hasTestTag("dose_card_$morning")), top(hasText("Evening")), top(hasTestTag("dose_card_$evening")))
            // The tops must already be in ascending order: Morning header, the 8:00 card, Evening
            // header, the 19:30 card.
            assertEquals(tops.sortedBy { it.value }, tops)
            composeRule.onNode(inCard(evening, hasText("10 mg • 7:30 PM"))).assertExists()
            // Slots without doses get no header.
            assertTrue(!exists(hasText("Afternoon")) && !exists(hasText("Night / Bedtime")))
        }
    }

    @Test
    fun takingADoseMarksItTakenAndLowersStockAndUndoRestoresIt() {
        val med = addMed("Metformin", 8)
        val schedule = scheduleOf(med)
        onToday {
            composeRule.waitFor(inCard(schedule, hasText("Take Dose")))
            // Taking writes one TAKEN log and lowers stock from 30 to 29; undo sets that same
            // single log back to PENDING instead of deleting it, and stock returns to 30.
            composeRule.onNode(inCard(schedule, hasText("Take Dose"))).performClick()
            composeRule.waitFor(inCard(schedule, hasText("Taken")))
            assertEquals(DoseStatus.TAKEN, logs().single().status)
            waitFor { stock(med) == 29 }
            composeRule.onNode(inCard(schedule, hasText("Undo / Edit Log"))).performClick()
            composeRule.waitFor(inCard(schedule, hasText("Take Dose")))
            assertEquals(DoseStatus.PENDING, logs().single().status)
            waitFor { stock(med) == 30 }
        }
    }

    @Test
    fun skippingWithANoteLogsTheSkip() {
        val schedule = scheduleOf(addMed("Metformin", 8))
        onToday {
            composeRule.waitFor(inCard(schedule, hasText("Skip")))
            composeRule.onNode(inCard(schedule, hasText("Skip"))).performClick()
            // onNode fails unless exactly one node matches, so the skip dialog must show a single
            // editable field.
            composeRule.onNode(hasSetTextAction()).performTextInput("Felt sick")
            composeRule.onNodeWithText("Record Skip").performClick()
            waitFor { logs().any { it.status == DoseStatus.SKIPPED && it.notes == "Felt sick" } }
            composeRule.waitFor(inCard(schedule, hasText("Skipped")))
        }
    }

    @Test
    fun snoozingLogsTheSnooze() {
        val schedule = scheduleOf(addMed("Metformin", 8))
        onToday {
            // The card's 10m button opens the snooze dialog, and its 10 minutes option is then
            // chosen.
            composeRule.waitFor(inCard(schedule, hasText("10m")))
            composeRule.onNode(inCard(schedule, hasText("10m"))).performClick()
            composeRule.onNodeWithText("Snooze Reminder").assertExists()
            composeRule.onNodeWithText("10 minutes").performClick()
            // singleOrNull keeps the wait false, rather than failing, while no log exists yet.
            waitFor { logs().singleOrNull()?.status == DoseStatus.SNOOZED }
            composeRule.waitFor(inCard(schedule, hasText("Snoozed")))
        }
    }

    @Test
    fun takeAllDueNowLogsOnlyTheDueDoses() {
        val now = Calendar.getInstance()
        // One dose at the current hour and minute is due; the other is 12 hours off, wrapped by
        // mod 24 (hour 15 becomes 3), so it is not due.
        val due = addMed("Lisinopril", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        addMed("Metformin", (now.get(Calendar.HOUR_OF_DAY) + 12) % 24)
        onToday {
            composeRule.waitFor(hasTestTag("take_all_due_button"))
            composeRule.onNodeWithTag("take_all_due_button").performClick()
            waitFor { logs().isNotEmpty() }
            // Lets further writes from the same click settle, so the exact check below would see a
            // second log if one had been written.
            composeRule.waitForIdle()
            assertEquals(listOf(due to DoseStatus.TAKEN), logs().map { it.medicationId to it.status })
            waitFor { stock(due) == 29 }
        }
    }

    @Test
    fun asNeededDoseIsLoggedOnlyWithAMedicationPicked() {
        val med = addMed("Ibuprofen", 8)
        onToday {
            composeRule.onNodeWithTag("log_prn_button").performClick()
            composeRule.onNodeWithText("Log As-Needed Dose").assertExists()
            // With no medication picked, Record Taken is disabled; the click is ignored and
            // nothing is logged.
            composeRule.onNodeWithText("Record Taken").assertIsNotEnabled().performClick()
            composeRule.waitForIdle()
            assertTrue(logs().isEmpty())
            composeRule.onNodeWithTag("prn_med_$med").performClick()
            composeRule.onNode(hasSetTextAction()).performTextInput("Headache")
            composeRule.onNodeWithText("Record Taken").performClick()
            waitFor { logs().isNotEmpty() }
            val log = logs().single()
            assertEquals(listOf(med, "Headache", DoseStatus.TAKEN), listOf(log.medicationId, log.notes, log.status))
            // An as-needed dose has no schedule, so scheduleId is null.
            assertNull(log.scheduleId)
            waitFor { stock(med) == 29 }
        }
    }

    @Test
    fun dayNavigationChangesTheList() {
        // Maps Calendar's Sunday-first 1..7 to Monday = 1 .. Sunday = 7: Sunday (1) gives 6 % 7 +
        // 1 = 7, and Monday (2) gives 1. The medication is therefore scheduled for today only.
        val isoToday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        val schedule = scheduleOf(addMed("Metformin", 8, days = isoToday.toString()))
        onToday {
            composeRule.waitFor(hasTestTag("dose_card_$schedule"))
            composeRule.onNodeWithContentDescription("Next day").performClick()
            // Tomorrow is not among the schedule's days, so the list is empty.
            composeRule.waitFor(hasText("No doses scheduled for this day"))
            assertTrue(!exists(hasTestTag("dose_card_$schedule")))
            // The match is kept inside today_screen so that another node with the same text is not
            // picked.
            composeRule.onNode(hasText("Today") and hasAnyAncestor(hasTestTag("today_screen"))).performClick()
            composeRule.waitFor(hasTestTag("dose_card_$schedule"))
            composeRule.onNodeWithContentDescription("Previous day").performClick()
            // Yesterday is empty too; its empty state offers adding a medication, which opens the
            // Medicine Cabinet.
            composeRule.waitFor(hasText("Add Prescription / Medication"))
            composeRule.onNodeWithText("Add Prescription / Medication").performClick()
            composeRule.waitFor(hasText("Medicine Cabinet"))
        }
    }

    @Test
    fun refillBannerRefillsTheLowMedication() {
        // With stock at 3 the banner shows; its button adds 30, giving 33, and the banner then
        // goes away.
        val med = addMed("Warfarin", 8, stock = 3)
        onToday {
            composeRule.waitFor(hasTestTag("one_tap_refill_banner_button"))
            composeRule.onNodeWithTag("one_tap_refill_banner_button").performClick()
            waitFor { stock(med) == 33 }
            waitFor { !exists(hasTestTag("refill_alert_banner")) }
        }
    }
}
