package com.example.ui.screens

import com.example.data.model.DoseLog
import com.example.ui.viewmodel.MedicationViewModel

/** Deletes the given dose log through the view model. */
internal fun deleteLogAction(viewModel: MedicationViewModel, log: DoseLog): () -> Unit = {
    viewModel.deleteLog(log)
}
