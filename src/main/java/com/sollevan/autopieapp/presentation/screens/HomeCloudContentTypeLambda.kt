package com.sollevan.autopieapp.presentation.screens

import com.sollevan.autopieapp.domain.model.CloudCommandModel

/** Maps a list index to the content type of the home screen's cloud command at that index. */
class HomeCloudContentTypeLambda(
    private val contentType: Function1<*, Any?>,
    private val items: List<CloudCommandModel>,
) : Function1<Int, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? {
        // Erasure lets this cast always pass; a resolver for another item type fails when invoked.
        val resolver = contentType as Function1<Any?, Any?>
        // An index outside items throws.
        return resolver.invoke(items[index])
    }
}
