/*
 * Checks whether a cloud command matches a free-text search by looking for the query, ignoring
 * case, as a substring of its fields.
 */
package com.sollevan.autopieapp.domain.model

/**
 * A blank query matches every command. Otherwise any one field or tag that contains it is enough.
 */
fun CloudCommandModel.matchesSearch(query: String): Boolean =
    query.isBlank() ||
            id.contains(query, ignoreCase = true) ||
            type.name.contains(query, ignoreCase = true) ||
            name.contains(query, ignoreCase = true) ||
            namespace.contains(query, ignoreCase = true) ||
            status.contains(query, ignoreCase = true) ||
            summary.contains(query, ignoreCase = true) ||
            version.contains(query, ignoreCase = true) ||
            tags.any { it.contains(query, ignoreCase = true) }
