/*
 * Index-based key lookup that applies the key function to items[index]; a bad index throws.
 */
package com.sollevan

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
