/*
 * Turns an item-based key function into an index-based one over the given items.
 */
package com.sollevan

class ItemKeyAtAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
