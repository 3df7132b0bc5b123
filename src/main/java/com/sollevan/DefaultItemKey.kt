/*
 * Key selector that returns null for every item, whatever its value.
 */
package com.sollevan

val DefaultItemKey: (Any?) -> Any? = { null }
