package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.CommandModel

/** Maps a list index to the key of the home command at that index. */
class HomeCommandKeyLambda(
    private val key: Function1<*, Any>,
    private val items: List<CommandModel>,
) : Function1<Int, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any {
        // Erasure lets this cast always pass; a wrong item type fails inside invoke.
        val itemKey = key as Function1<Any?, Any>
        // An index outside items throws.
        return itemKey.invoke(items[index])
    }
}
