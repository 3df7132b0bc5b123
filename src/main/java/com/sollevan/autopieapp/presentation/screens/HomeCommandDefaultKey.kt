package com.sollevan.autopieapp.presentation.screens

/** Default content type for home command list items: always null. */
object HomeCommandDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for any item, so every item gets the same result.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
