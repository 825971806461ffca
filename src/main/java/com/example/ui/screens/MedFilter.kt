/*
 * Three filter choices, ALL, ACTIVE and LOW_STOCK, with no data attached.
 */
package com.example.ui.screens

enum class MedFilter { ALL, ACTIVE, LOW_STOCK }
