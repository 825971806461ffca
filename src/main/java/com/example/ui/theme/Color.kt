/*
 * Defines the app's fixed palette as ARGB colours. Primary blue, slate secondary and coral
 * tertiary each come in light and dark variants, with matching containers. Urgent, success and
 * missed states have a single tone and a light container. Surface, card and border tones cover the
 * background layers. Theme.kt maps these colours onto Material colour roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF makes each colour fully opaque.
 */
val ProBluePrimary = Color(0xFF0F6CBD)
val ProBluePrimaryDark = Color(0xFF60A5FA)
val ProBlueContainer = Color(0xFFE8F1FC)
val ProBlueContainerDark = Color(0xFF1E3A8A)

val SecondarySlate = Color(0xFF334155)
val SecondarySlateDark = Color(0xFF94A3B8)
val SecondaryContainer = Color(0xFFF1F5F9)
val SecondaryContainerDark = Color(0xFF1E293B)

val CoralTertiary = Color(0xFFEA580C)
val CoralTertiaryDark = Color(0xFFFB923C)
val CoralContainer = Color(0xFFFFEDD5)
val CoralContainerDark = Color(0xFF7C2D12)

/**
 * Status colours have no dark variants here.
 */
val UrgentAmber = Color(0xFFD97706)
val UrgentContainer = Color(0xFFFEF3C7)

val SuccessGreen = Color(0xFF059669)
val SuccessContainer = Color(0xFFECFDF5)

val MissedRed = Color(0xFFDC2626)
val MissedContainer = Color(0xFFFEF2F2)

val SurfaceLight = Color(0xFFF3F6FA)
val SurfaceDark = Color(0xFF0F172A)

val CardBackgroundLight = Color(0xFFFFFFFF)
val CardBackgroundDark = Color(0xFF1E293B)

val BorderLight = Color(0xFFE2E8F0)
val BorderDark = Color(0xFF334155)
