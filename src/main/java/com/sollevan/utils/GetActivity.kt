/*
 * Finds the ComponentActivity behind a context, as an extension and as a plain function, and both
 * share one loop.
 */
package com.sollevan.utils

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/**
 * The ComponentActivity behind this context, unwrapping ContextWrappers; null when there is none.
 */
@JvmName("getActivityOfContext")
fun Context.getActivity(): ComponentActivity? {
    var context: Context? = this
    while (context != null) {
        if (context is ComponentActivity) return context
        // A context that is no ContextWrapper, or one whose baseContext is null, ends the loop
        // with null.
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

fun getActivity(context: Context): ComponentActivity? = context.getActivity()
