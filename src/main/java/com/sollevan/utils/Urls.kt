/*
 * Finds URLs in free text with two regular expressions and trims sentence punctuation off each
 * match. The public helpers differ only in which pattern they use and how they return the matches.
 */
package com.sollevan.utils

// A scheme, "://", then everything up to white space.
private val URL_PATTERN = Regex("""\b[a-zA-Z][a-zA-Z0-9+.\-]*://[^\s<>"]+""")
private val HTTP_URL_PATTERN = Regex("""\bhttps?://[^\s<>"]+""", RegexOption.IGNORE_CASE)

// Punctuation that ends a sentence rather than the URL.
private const val TRAILING_PUNCTUATION = ".,;:!?)]}'"

private fun Regex.urlsIn(text: String): List<String> =
    findAll(text).map { it.value.trimEnd { c -> c in TRAILING_PUNCTUATION } }
        .filter { it.substringAfter("://").isNotEmpty() }
        .toList()

/** True when the text holds a URL of any scheme (https://, ftp://, file://, ...). */
fun String.containsValidUrl(): Boolean = URL_PATTERN.urlsIn(this).isNotEmpty()

/** True when the text holds an http or https URL. */
fun String.containsValidHttpUrl(): Boolean = HTTP_URL_PATTERN.urlsIn(this).isNotEmpty()

/** The first URL of any scheme in the text, or null. */
fun String.extractFirstUrl(): String? = URL_PATTERN.urlsIn(this).firstOrNull()

/** Every URL of any scheme in the text, in order, separated by spaces ("" when none). */
fun String.extractAllUrls(): String = URL_PATTERN.urlsIn(this).joinToString(" ")

/** The http and https URLs in the text, in order. */
fun extractHttpUrls(text: String): List<String> = HTTP_URL_PATTERN.urlsIn(text)
