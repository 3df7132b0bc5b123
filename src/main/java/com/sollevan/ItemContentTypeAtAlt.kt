/*
 * Applies the content-type function to the item at the index; an out-of-range index throws.
 */
package com.sollevan

class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
