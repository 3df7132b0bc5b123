/*
 * Names the two places the config folder can live and the string each one stores in settings;
 * values are matched trimmed and case-insensitively, so " Shared " reads as SHARED and null as
 * INTERNAL.
 */
package com.sollevan.autopieapp.data.preferences

/**
 * Where the TelbeVan config folder (commands.json, log file) lives: in the app's private files,
 * or in the shared Documents folder where other apps and backups can reach it.
 */
enum class AutoPieConfigLocation(val preferenceValue: String) {
    INTERNAL("internal"),
    SHARED("shared");

    companion object {
        val DEFAULT = INTERNAL

        // A missing or unknown value gives the default.
        fun fromPreference(value: String?): AutoPieConfigLocation =
            entries.firstOrNull { it.preferenceValue.equals(value?.trim(), ignoreCase = true) }
                ?: DEFAULT
    }
}
