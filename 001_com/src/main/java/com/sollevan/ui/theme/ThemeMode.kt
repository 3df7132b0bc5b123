package com.sollevan.ui.theme

/**
 * Theme choice stored in AppPreferences.CURRENT_THEME as preferenceValue.
 */
enum class ThemeMode(val preferenceValue: String) {
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light");

    companion object {
        // An empty or unknown stored value means SYSTEM.
        fun fromPreference(value: String?): ThemeMode =
            entries.firstOrNull { it.preferenceValue == value } ?: SYSTEM
    }
}
