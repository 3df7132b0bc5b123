/*
 * Wraps content in MaterialTheme with a colour scheme chosen from two stored preferences.
 * AppPreferences is fetched from Koin once and remembered. Both values are first read
 * synchronously as initial state and then collected as flows, so the first frame already uses the
 * stored choice and later changes recompose. ThemeMode resolves the stored string, and dynamic
 * colour takes precedence over the fixed schemes when the device supports it.
 */
package com.sollevan.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.sollevan.autopieapp.data.preferences.AppPreferences
import org.koin.java.KoinJavaComponent

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

/**
 * Follows the stored theme (AppPreferences.CURRENT_THEME) and dynamic colour
 * (AppPreferences.DYNAMIC_COLOR_ENABLED, Android 12+) and recomposes when either changes.
 */
@Composable
fun AutoPieTheme(
    content: @Composable () -> Unit
) {
    val preferences = remember { KoinJavaComponent.get<AppPreferences>(AppPreferences::class.java) }
    // The flow is remembered, so recomposition reuses it instead of creating a new flow and
    // restarting collection.
    val storedTheme by remember(preferences) { preferences.getString(AppPreferences.CURRENT_THEME) }
        .collectAsState(initial = remember(preferences) { preferences.getStringSync(AppPreferences.CURRENT_THEME) })
    val dynamicColor by remember(preferences) { preferences.getBool(AppPreferences.DYNAMIC_COLOR_ENABLED, false) }
        .collectAsState(initial = remember(preferences) { preferences.getBoolSync(AppPreferences.DYNAMIC_COLOR_ENABLED, false) })

    // E.g. nothing stored maps to DARK through fromPreference, so darkTheme is true whatever the
    // system setting is.
    val darkTheme = when (ThemeMode.fromPreference(storedTheme)) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    val colorScheme = when {
        // Below Android 12 the dynamic setting is ignored and the fixed schemes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
