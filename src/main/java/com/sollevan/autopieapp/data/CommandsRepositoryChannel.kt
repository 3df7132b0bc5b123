package com.sollevan.autopieapp.data

/**
 * Which branch of the command catalog repository is read. Stored in AppPreferences as
 * preferenceValue.
 */
enum class CommandsRepositoryChannel(val preferenceValue: String, val branch: String) {
    STABLE("stable", "main"),
    BETA("beta", "beta");

    companion object {
        val DEFAULT = STABLE

        // A missing or unknown value gives the stable channel.
        fun fromPreference(value: String?): CommandsRepositoryChannel =
            entries.firstOrNull { it.preferenceValue.equals(value?.trim(), ignoreCase = true) }
                ?: DEFAULT
    }
}
