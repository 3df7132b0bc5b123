/*
 * Pairs a possibly null share intent with an integer version.
 */
package com.sollevan

import android.content.Intent

internal data class ShareRequest(
    val intent: Intent?,
    val version: Int
)
