/*
 * Maps the stored theme string to a mode. The match is exact, so "Dark" misses "dark" and falls
 * back to DARK, the same as a missing value.
 */
package com.sollevan.ui.theme

/**
 * Theme choice stored in AppPreferences.CURRENT_THEME as preferenceValue.
 */
enum class ThemeMode(val preferenceValue: String) {
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light");

    companion object {
        // Nothing stored yet (or an unknown value) means DARK: several screens draw white text
        // on the theme background and read only on a dark one.
        fun fromPreference(value: String?): ThemeMode =
            entries.firstOrNull { it.preferenceValue == value } ?: DARK
    }
}
