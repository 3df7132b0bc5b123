/*
 * Turns a Gson JsonObject into typed values by parsing each entry separately, catching a failure
 * per entry. The caller gets every good value plus the keys of the entries that threw or came back
 * null.
 */
package com.sollevan.autopieapp.data.services

import com.google.gson.Gson
import com.google.gson.JsonObject
import timber.log.Timber

/**
 * The entries of a JSON object parsed one by one: values by key, and the keys whose value could
 * not be parsed.
 */
data class JsonObjectEntries<T>(
    val values: Map<String, T>,
    val failedKeys: List<String> = emptyList(),
)

/**
 * Parses each entry of [obj] on its own, so one broken entry does not hide the others. Entries
 * that fail to parse (or parse to null) are skipped and listed in failedKeys.
 */
fun <T> fromJsonObjectEntries(gson: Gson, obj: JsonObject, type: Class<T>): JsonObjectEntries<T> {
    /**
     * A LinkedHashMap keeps the object's own key order in values.
     */
    val values = LinkedHashMap<String, T>()
    val failed = mutableListOf<String>()
    for ((key, element) in obj.entrySet()) {
        try {
            val value = gson.fromJson(element, type)
            if (value != null) values[key] = value else failed.add(key)
        } catch (e: Exception) {
            Timber.w("Skipping entry $key: ${e.message}")
            failed.add(key)
        }
    }
    return JsonObjectEntries(values, failed)
}
