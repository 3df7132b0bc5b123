package com.sollevan.autopieapp.data.apiService

import android.os.Build
import com.sollevan.BuildConfig

/**
 * Builds the `User-Agent` header value sent with every AutoPie HTTP request,
 * carrying the app version and the Android version.
 */
object AutoPieUserAgent {

    /**
     * @return e.g. "AutoPie/0.21.2-beta Android/14"
     */
    val value: String
        get() {
            // The app version is BuildConfig's; only the Android release is read from the device,
            // each time the getter runs.
            return format(BuildConfig.VERSION_NAME, Build.VERSION.RELEASE)
        }

    /**
     * Pure formatter. [value] feeds it the app version and [Build.VERSION.RELEASE].
     */
    internal fun format(appVersion: String, androidVersion: String): String =
        "AutoPie/$appVersion Android/$androidVersion"
}
