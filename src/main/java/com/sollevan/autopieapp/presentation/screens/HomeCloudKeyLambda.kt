package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.domain.model.CloudCommandModel

/** Maps a list index to the key of the home screen's cloud command at that index. */
class HomeCloudKeyLambda(
    private val key: Function1<*, Any>,
    private val items: List<CloudCommandModel>,
) : Function1<Int, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any {
        // Erasure lets this cast always pass; a wrong item type fails inside invoke.
        val itemKey = key as Function1<Any?, Any>
        // An index outside items throws.
        return itemKey.invoke(items[index])
    }
}
