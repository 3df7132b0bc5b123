package com.sollevan.autopieapp.presentation.screens

/** Default content type for cloud command list items: always null. */
object CloudCommandsDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for any item, including a null one, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
