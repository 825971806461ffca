/*
 * Builds the app's Material 3 theme. It chooses a colour scheme from the dark-mode flag, the
 * dynamic-colour flag and the OS version. It then wraps the content in MaterialTheme with that
 * scheme and Typography. Two static schemes map palette colours onto Material roles. When dynamic
 * colour is allowed and supported, the scheme comes from the device's system colours instead.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Primary, secondary and tertiary use the lighter tints with black content on them, and white
 * content on the deep containers. Background and surface share the same navy tone.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ProBluePrimaryDark,
    onPrimary = Color.Black,
    primaryContainer = ProBlueContainerDark,
    onPrimaryContainer = Color.White,
    
    secondary = SecondarySlateDark,
    onSecondary = Color.Black,
    secondaryContainer = SecondaryContainerDark,
    onSecondaryContainer = Color.White,
    
    tertiary = CoralTertiaryDark,
    onTertiary = Color.Black,
    tertiaryContainer = CoralContainerDark,
    onTertiaryContainer = Color.White,
    
    background = SurfaceDark,
    onBackground = Color(0xFFF1F5F9),
    
    surface = SurfaceDark,
    onSurface = Color(0xFFF1F5F9),
    surfaceVariant = CardBackgroundDark,
    onSurfaceVariant = Color(0xFF94A3B8),
    
    outline = BorderDark,
    outlineVariant = BorderDark.copy(alpha = 0.5f)
)

/**
 * Surface is pure white while background is a pale grey, so cards stand out against the page. Any
 * role left unset keeps the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = ProBluePrimary,
    onPrimary = Color.White,
    primaryContainer = ProBlueContainer,
    onPrimaryContainer = Color(0xFF0C4A6E),
    
    secondary = SecondarySlate,
    onSecondary = Color.White,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = SecondarySlate,
    
    tertiary = CoralTertiary,
    onTertiary = Color.White,
    tertiaryContainer = CoralContainer,
    onTertiaryContainer = CoralContainerDark,
    
    background = SurfaceLight,
    onBackground = Color(0xFF0F172A),
    
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = CardBackgroundLight,
    onSurfaceVariant = Color(0xFF64748B),
    
    outline = BorderLight,
    outlineVariant = BorderLight
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour needs API 31 (S); on older devices the flag is ignored. For example,
        // dynamicColor=true on API 30 in dark mode falls through to DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only in this branch, because the dynamic schemes are derived
            // from it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Reached when dynamic colour is off or the OS is older than S.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Content below reads these colours and text styles from MaterialTheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
