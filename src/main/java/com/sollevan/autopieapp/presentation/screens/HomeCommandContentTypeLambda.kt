package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.data.CommandModel

/** Maps a list index to the content type of the home command at that index. */
class HomeCommandContentTypeLambda(
    private val contentType: Function1<*, Any?>,
    private val items: List<CommandModel>,
) : Function1<Int, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? {
        // Erasure lets this cast always pass; a resolver for another item type fails when invoked.
        val resolver = contentType as Function1<Any?, Any?>
        // An index outside items throws.
        return resolver.invoke(items[index])
    }
}
