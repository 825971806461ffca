/*
 * Runs a single-activity Compose UI. MainActivity creates the medication and license view models
 * and passes them to DoseGuardMainApp, which collects their flows as state. The composable first
 * gates the whole UI on license state: it shows either an onboarding handshake dialog or a
 * mandatory activation dialog, then returns early. Otherwise it draws a scaffold with a top bar, a
 * bottom bar built from AppDestination and a crossfaded screen area. Local remember flags drive
 * navigation and the confirmation dialogs, while license dialogs follow view-model flags and close
 * by calling back into the view model. Snackbars report permission denial, test alarms and
 * destructive actions.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.alarm.NotificationHelper
import com.example.license.LicenseViewModel
import com.example.ui.components.ActivationDialog
import com.example.ui.components.AppUpdateDialog
import com.example.ui.components.InitialHandshakeDialog
import com.example.ui.components.LicenseStatusDialog
import com.example.ui.components.TrialNoticeDialog
import com.example.ui.screens.AddEditMedicationDialog
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.MedicationsScreen
import com.example.ui.screens.RefillScreen
import com.example.ui.screens.TodayScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.UrgentAmber
import com.example.ui.viewmodel.MedicationViewModel
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * viewModels() scopes both view models to the activity, so they survive configuration changes and
 * the composable receives the same instances after recreation.
 */
class MainActivity : ComponentActivity() {
    private val medicationViewModel: MedicationViewModel by viewModels()
    private val licenseViewModel: LicenseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars. The bottom bar adds
        // navigation-bar inset padding to compensate.
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                DoseGuardMainApp(medicationViewModel, licenseViewModel)
            }
        }
    }
}

/**
 * The order of the two license checks below decides which of three layouts is composed, and only
 * the last one reaches the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoseGuardMainApp(
    medicationViewModel: MedicationViewModel,
    licenseViewModel: LicenseViewModel
) {
    val context = LocalContext.current
    // Scope tied to this composition. Click handlers and the permission callback are not
    // coroutines, so they use it to call the suspending snackbar helpers.
    val scope = rememberCoroutineScope()
    // Remembered so the host and its snackbar queue survive recomposition. The same host is passed
    // to every snackbar helper.
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Core Navigation and UI State
    var currentDestination by remember { mutableStateOf(AppDestination.TODAY) }
    // These flags use plain remember, not rememberSaveable, so open dialogs and the selected tab
    // reset when the activity is recreated.
    var showAddMedicationDialog by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showDeleteLogsConfirmDialog by remember { mutableStateOf(false) }
    var showClearAllDataConfirmDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }

    // Flow Collections and state integration
    val lowStockMeds by medicationViewModel.lowStockMedications.collectAsStateWithLifecycle()
    // Only the first element is used, by the Test button, to pick the dose for a test alarm.
    val todaySchedule by medicationViewModel.dosesForSelectedDate.collectAsStateWithLifecycle()
    
    // Drives both early-return gates, the menu label, the trial notice and the status dialog.
    val licenseState by licenseViewModel.licenseState.collectAsStateWithLifecycle()
    // One busy flag is shared by every license dialog, so they all show the same loading state.
    val isLicenseLoading by licenseViewModel.isBusy.collectAsStateWithLifecycle()
    val licenseError by licenseViewModel.errorMessage.collectAsStateWithLifecycle()
    val licenseSuccess by licenseViewModel.successMessage.collectAsStateWithLifecycle()
    // The dialog flags from here to showSubscriptionStatusDialog live in the license view model,
    // so each of those dialogs is opened and closed through its methods rather than through local
    // state.
    val showTrialDialog by licenseViewModel.showTrialDialog.collectAsStateWithLifecycle()
    val showAppUpdateDialog by licenseViewModel.showUpdateDialog.collectAsStateWithLifecycle()
    val showActiveLicenseDialog by licenseViewModel.showActivationDialog.collectAsStateWithLifecycle()
    val showSubscriptionStatusDialog by licenseViewModel.showLicenseStatusDialog.collectAsStateWithLifecycle()
    val pendingUpdateInfo by licenseViewModel.updateInfo.collectAsStateWithLifecycle()
    val checkUpdateManualMessage by licenseViewModel.manualUpdateMessage.collectAsStateWithLifecycle()

    // Check Notification Permission on start
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (!isGranted) {
                // The result callback is not suspending, so the snackbar is shown from a launched
                // coroutine. Nothing is shown when the permission is granted.
                scope.launch {
                    showNotificationPermissionSnackbar(snackbarHostState)
                }
            }
        }
    )

    // Keyed on Unit, so it runs once when this composable first enters composition and again only
    // if the composition is recreated.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The launcher is used only when the permission is not already held, so a granted
            // state never triggers the prompt or the snackbar.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Display license snackbar messages
    LaunchedEffect(licenseSuccess) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessages
        // runs only after that. If licenseSuccess changes first, the effect is cancelled and
        // restarted with the new value before any clearing.
        licenseSuccess?.let {
            snackbarHostState.showSnackbar(it)
            licenseViewModel.clearMessages()
        }
    }

    // LOGIC CHECKS in priority ordering:
    // 1. If handshake is required, the trial is not initialized and device is NOT activated -> Onboarding Handshake Screen
    if (!licenseState.isActivated && licenseState.isHandshakeRequired && !licenseState.isTrialInitialized) {
        // Gate 1 needs all three conditions. With isActivated=false, isHandshakeRequired=true and
        // isTrialInitialized=false this dialog shows. If any one of them flips, control falls
        // through to gate 2.
        InitialHandshakeDialog(
            isConnecting = isLicenseLoading,
            errorMessage = licenseError,
            onRetryHandshake = { licenseViewModel.retryInitialHandshake() },
            onSkipHandshake = { licenseViewModel.openActivationDialog() }
        )
        
        // The skip button raises the activation flag, and the dialog is drawn here because the
        // early return below stops composition before the ActivationDialog inside the scaffold.
        if (showActiveLicenseDialog) {
            ActivationDialog(
                isMandatory = false,
                isBusy = isLicenseLoading,
                errorMessage = licenseError,
                onDismiss = { licenseViewModel.closeActivationDialog() },
                onActivate = { key -> licenseViewModel.activateLicense(key) }
            )
        }
        // Returning here leaves the scaffold, navigation and data screens uncomposed during
        // onboarding.
        return@DoseGuardMainApp
    }

    // 2. If not authorized after the trial check (clock rolled back or trial expired) -> Forced Activation Screen
    if (!licenseState.isAuthorized && licenseState.isTrialChecked) {
        // Gate 2 applies only after the trial check has finished. While isTrialChecked is false,
        // an unauthorized state still reaches the scaffold. The title and message switch on
        // clockRollbackDetected. Because onDismiss does nothing, this dialog stays until
        // licenseState changes, for example after activateLicense succeeds.
        ActivationDialog(
            isMandatory = true,
            isBusy = isLicenseLoading,
            errorMessage = licenseError,
            title = if (licenseState.clockRollbackDetected) "System Clock Tampering Detected" else "Trial Expired — License Required",
            message = if (licenseState.clockRollbackDetected) {
                "Your device system clock has been set backwards. Please restore the correct date and time to re-verify your trial, or enter your purchased license key below."
            } else {
                "Your 7-day complimentary trial has ended on this hardware device. Please enter your purchased license key below to unlock DoseGuard and resume medication tracking."
            },
            onDismiss = { /* Mandatory, can't close */ },
            onActivate = { key -> licenseViewModel.activateLicense(key) }
        )
        // The same early return as gate 1: nothing below is composed until isAuthorized is true or
        // isTrialChecked is false.
        return@DoseGuardMainApp
    }

    // Normal Scaffold Screen run when device is authorized or the trial check is still pending
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    val headingText = when(currentDestination) {
                        // This when is an expression over the enum, so it must be exhaustive, and
                        // adding an AppDestination entry requires a heading here to compile.
                        AppDestination.TODAY -> "DoseGuard"
                        AppDestination.MEDICATIONS -> "Medicine Cabinet"
                        AppDestination.HISTORY -> "Dose History & Compliance"
                        AppDestination.REFILLS -> "Prescription Refill Hub"
                    }
                    Text(
                        text = headingText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                actions = {
                    IconButton(
                        onClick = {
                            val first = todaySchedule.firstOrNull()
                            if (first != null) {
                                // Fires an alarm for the first dose in the selected date's
                                // schedule, then names its medication in a snackbar.
                                medicationViewModel.triggerTestAlarm(first)
                                scope.launch {
                                    showTestAlarmSnackbar(snackbarHostState, first)
                                }
                            } else {
                                // Fallback if no dose is scheduled
                                NotificationHelper.showMedicationReminder(
                                    context = context,
                                    scheduleId = 1L,
                                    medicationId = 1L,
                                    medicationName = "Amoxicillin",
                                    scheduledEpochMillis = System.currentTimeMillis(),
                                    dosage = "500 mg",
                                    form = "Capsule",
                                    instructions = "Take after meal"
                                )
                                // The fallback posts a notification directly through
                                // NotificationHelper with fixed sample values and IDs of 1,
                                // bypassing the view model, then shows a generic message.
                                scope.launch {
                                    showSampleAlarmSnackbar(snackbarHostState)
                                }
                            }
                        },
                        modifier = Modifier.testTag("top_bar_test_alarm_button")
                    ) {
                        Text(text = "Test", style = MaterialTheme.typography.labelMedium)
                    }
                    
                    if (currentDestination == AppDestination.TODAY) {
                        // Add appears only on the TODAY tab. The dialog it opens is drawn later,
                        // inside the scaffold content.
                        IconButton(
                            onClick = { showAddMedicationDialog = true },
                            modifier = Modifier.testTag("top_bar_add_med_button")
                        ) {
                            Text(text = "Add", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    
                    Box {
                        // The enclosing Box anchors the DropdownMenu to this button's position.
                        IconButton(
                            onClick = { showMenu = true },
                            modifier = Modifier.testTag("top_bar_more_options")
                        ) {
                            Text(text = "More", style = MaterialTheme.typography.labelMedium)
                        }
                        
                        // Each item clears showMenu first and then raises its own flag or calls
                        // the view model, so the menu is not left open under the dialog it
                        // launches.
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // The label is chosen in priority order. Activated shows the tier.
                            // Otherwise an active trial shows days left, e.g. trialDaysLeft=3
                            // gives "Trial Active (3d left)". Failing both, it reads "Activate
                            // License". Every case opens the same status dialog.
                            DropdownMenuItem(
                                text = { 
                                    val labelText = if (licenseState.isActivated) {
                                        "Subscription (${licenseState.tier})"
                                    } else if (licenseState.isTrialActive) {
                                        "Trial Active (${licenseState.trialDaysLeft}d left)"
                                    } else {
                                        "Activate License"
                                    }
                                    Text(labelText) 
                                },
                                onClick = {
                                    showMenu = false
                                    licenseViewModel.openLicenseStatusDialog()
                                },
                                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) }
                            )

                            // Any manualUpdateMessage this produces is passed only to
                            // LicenseStatusDialog, not to the snackbar host.
                            DropdownMenuItem(
                                text = { Text("Check for updates") },
                                onClick = {
                                    showMenu = false
                                    licenseViewModel.checkForUpdatesManually()
                                },
                                leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) }
                            )

                            // Destructive actions only raise a confirmation flag. The deletion
                            // itself runs from that dialog's confirm button.
                            DropdownMenuItem(
                                text = { Text("Delete all logs") },
                                onClick = {
                                    showMenu = false
                                    showDeleteLogsConfirmDialog = true
                                },
                                leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) }
                            )
                            // Same pattern as Delete all logs, but the confirm button calls
                            // clearAllData.
                            DropdownMenuItem(
                                text = { Text("Clear all data") },
                                onClick = {
                                    showMenu = false
                                    showClearAllDataConfirmDialog = true
                                },
                                leadingIcon = { Icon(Icons.Filled.Warning, contentDescription = null) }
                            )
                            DropdownMenuItem(
                                text = { Text("About") },
                                onClick = {
                                    showMenu = false
                                    showAboutDialog = true
                                },
                                leadingIcon = { Icon(Icons.Filled.Info, contentDescription = null) }
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        bottomBar = {
            NavigationBar(
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .testTag("bottom_navigation_bar"),
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // entries keeps declaration order, so the tabs read TODAY, MEDICATIONS, HISTORY,
                // REFILLS.
                AppDestination.entries.forEach { destination ->
                    val selected = currentDestination == destination
                    // The test tag lowercases the name with Locale.ROOT, so tags such as
                    // nav_tab_refills do not change under locales with special casing rules.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { currentDestination = destination },
                        icon = {
                            val icon = if (selected) destination.selectedIcon else destination.unselectedIcon
                            if (destination == AppDestination.REFILLS && lowStockMeds.isNotEmpty()) {
                                // The badge appears only on the Refills tab and only when the
                                // low-stock list is non-empty. For example, two low-stock
                                // medications show "2".
                                BadgedBox(
                                    badge = {
                                        Badge(
                                            containerColor = UrgentAmber
                                        ) {
                                            Text(lowStockMeds.size.toString())
                                        }
                                    }
                                ) {
                                    Icon(
                                        imageVector = icon,
                                        contentDescription = destination.title
                                    )
                                }
                            } else {
                                Icon(
                                    imageVector = icon,
                                    contentDescription = destination.title
                                )
                            }
                        },
                        label = {
                            Text(
                                text = destination.title,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        modifier = Modifier.testTag("nav_tab_" + destination.name.lowercase(Locale.ROOT))
                    )
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Animates between screens whenever currentDestination changes, whether from the
            // bottom bar or from a TodayScreen callback.
            Crossfade(
                targetState = currentDestination,
                label = "screenTransition"
            ) { dest ->
                when (dest) {
                    // These callbacks write the same currentDestination as the bottom bar, so the
                    // selected tab follows the screen switch.
                    AppDestination.TODAY -> TodayScreen(
                        viewModel = medicationViewModel,
                        onNavigateToMedications = { currentDestination = AppDestination.MEDICATIONS },
                        onNavigateToRefills = { currentDestination = AppDestination.REFILLS }
                    )
                    AppDestination.MEDICATIONS -> MedicationsScreen(
                        viewModel = medicationViewModel
                    )
                    AppDestination.HISTORY -> HistoryScreen(
                        viewModel = medicationViewModel
                    )
                    AppDestination.REFILLS -> RefillScreen(
                        viewModel = medicationViewModel
                    )
                }
            }

            if (showAddMedicationDialog) {
                // A null medication puts the dialog in add mode. onSave hands the medication and
                // its schedules to the view model, then closes the dialog.
                AddEditMedicationDialog(
                    medication = null,
                    onClose = { showAddMedicationDialog = false },
                    onSave = { med, scheds ->
                        medicationViewModel.saveMedication(med, scheds)
                        showAddMedicationDialog = false
                    }
                )
            }

            // Confirming calls deleteAllLogs, closes the dialog, then queues the snackbar. Cancel
            // or an outside tap only closes it.
            if (showDeleteLogsConfirmDialog) {
                AlertDialog(
                    onDismissRequest = { showDeleteLogsConfirmDialog = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                medicationViewModel.deleteAllLogs()
                                showDeleteLogsConfirmDialog = false
                                scope.launch { showHistoryClearedSnackbar(snackbarHostState) }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Text("Delete")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDeleteLogsConfirmDialog = false }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Delete logs?") },
                    text = { Text("All recorded dose history will be removed.") }
                )
            }

            // Confirming calls clearAllData, which the dialog text says removes medications,
            // schedules and logs. The reset snackbar follows.
            if (showClearAllDataConfirmDialog) {
                AlertDialog(
                    onDismissRequest = { showClearAllDataConfirmDialog = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                medicationViewModel.clearAllData()
                                showClearAllDataConfirmDialog = false
                                scope.launch { showResetSnackbar(snackbarHostState) }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Text("Clear")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showClearAllDataConfirmDialog = false }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Clear all data?") },
                    text = { Text("All medications, schedules and logs will be removed.") }
                )
            }

            // Informational only. Every exit just clears showAboutDialog.
            if (showAboutDialog) {
                AlertDialog(
                    onDismissRequest = { showAboutDialog = false },
                    confirmButton = {
                        Button(onClick = { showAboutDialog = false }) {
                            Text("OK")
                        }
                    },
                    title = { Text("About DoseGuard") },
                    text = { Text("Track your medication doses, history and refills.") }
                )
            }

            // The trial notice is suppressed once the device is activated, even if the view-model
            // flag stays set. Its activate button dismisses the notice before opening activation,
            // so the two are not shown together.
            if (showTrialDialog && !licenseState.isActivated) {
                TrialNoticeDialog(
                    daysLeft = licenseState.trialDaysLeft,
                    onDismiss = { licenseViewModel.dismissTrialDialog() },
                    onActivateClick = {
                        licenseViewModel.dismissTrialDialog()
                        licenseViewModel.openActivationDialog()
                    }
                )
            }

            // Needs both a non-null updateInfo and the dialog flag. Dismissing goes through the
            // view model, not local state.
            pendingUpdateInfo?.let { info ->
                if (showAppUpdateDialog) {
                    AppUpdateDialog(
                        updateInfo = info,
                        onDismiss = { licenseViewModel.dismissUpdateDialog() }
                    )
                }
            }

            // Drawn only while authorized, because the unauthorized cases return earlier with
            // their own activation dialogs. Here it serves the trial notice and the status dialog,
            // which both raise the same flag.
            if (showActiveLicenseDialog && licenseState.isAuthorized) {
                ActivationDialog(
                    isMandatory = false,
                    isBusy = isLicenseLoading,
                    errorMessage = licenseError,
                    onDismiss = { licenseViewModel.closeActivationDialog() },
                    onActivate = { licenseViewModel.activateLicense(it) }
                )
            }

            // Dismissing calls closeLicenseStatusDialog and then clearManualUpdateMessage. Its
            // activate button raises the flag that the ActivationDialog above reads.
            if (showSubscriptionStatusDialog) {
                LicenseStatusDialog(
                    state = licenseState,
                    isBusy = isLicenseLoading,
                    manualUpdateMessage = checkUpdateManualMessage,
                    onDismiss = { 
                        licenseViewModel.closeLicenseStatusDialog()
                        licenseViewModel.clearManualUpdateMessage()
                    },
                    onActivateClick = {
                        licenseViewModel.openActivationDialog()
                    },
                    onCheckForUpdates = { licenseViewModel.checkForUpdatesManually() },
                    onDeactivate = { licenseViewModel.deactivateDevice() }
                )
            }
        }
    }
}
