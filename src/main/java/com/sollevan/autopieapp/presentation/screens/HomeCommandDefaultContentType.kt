package com.sollevan.autopieapp.presentation.screens

/** Default content type for the home screen's cloud command items: always null. */
object HomeCommandDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns null for any item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
