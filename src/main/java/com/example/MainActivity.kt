package com.example

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import com.example.license.LicenseViewModel
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.MedicationViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes these to the activity, so they survive configuration changes such as
     * rotation.
     */
    private val medicationViewModel: MedicationViewModel by viewModels()
    private val licenseViewModel: LicenseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent so the composed content can draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                DoseGuardMainApp(medicationViewModel, licenseViewModel)
            }
        }
    }
}
