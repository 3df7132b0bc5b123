package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.domain.model.CloudCommandModel

/** Maps a list index to the key of the cloud command at that index. */
class CloudCommandsKeyLambda(
    private val key: Function1<*, Any>,
    private val items: List<CloudCommandModel>,
) : Function1<Int, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any {
        // Erasure lets this cast always pass; a key function for another item type fails inside
        // invoke.
        val itemKey = key as Function1<Any?, Any>
        // An index outside items throws IndexOutOfBoundsException.
        return itemKey.invoke(items[index])
    }
}
