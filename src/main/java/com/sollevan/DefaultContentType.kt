/*
 * Content-type selector that maps every item to null.
 */
package com.sollevan

val DefaultContentType: (Any?) -> Any? = { null }
