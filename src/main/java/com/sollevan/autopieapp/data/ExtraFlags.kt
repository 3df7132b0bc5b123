package com.sollevan.autopieapp.data

/**
 * Bits of [CommandExtra.flags].
 */
object ExtraFlags {
    // Filled by the app's internal config, never shown in the options sheet.
    const val INTERNAL_CONFIG = 1
}

fun hasFlag(flags: Int?, flag: Int): Boolean = flags != null && flags and flag != 0
