/*
 * Keeps secrets as string entries in one private SharedPreferences file. getSecrets copies every
 * entry and drops any non-string value. setSecret writes one entry with apply, replacing any entry
 * of the same name and saving to disk in the background.
 */
package com.sollevan.autopieapp.data.services

import android.content.Context

/**
 * Secret values that every command gets as environment variables (name -> value), kept in the
 * app's private preferences.
 */
class SecretsService(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSecrets(): Map<String, String> =
        preferences.all.mapNotNull { (name, value) -> (value as? String)?.let { name to it } }.toMap()

    fun setSecret(name: String, value: String) {
        preferences.edit().putString(name, value).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "autopie_secrets"
    }
}
