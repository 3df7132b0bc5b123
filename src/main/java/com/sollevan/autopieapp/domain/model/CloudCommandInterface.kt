/*
 * Declares the properties shared by cloud command types, including optional extras.
 */
package com.sollevan.autopieapp.domain.model

import com.sollevan.autopieapp.data.CommandType

interface CloudCommandInterface {
    val id: String
    val type: CommandType
    val name: String
    val description: String
    val command: String
    val directory: String
    val installationScript: String
    val packageUniqueName: String
    /**
     * Nullable, so a missing value is kept distinct from false.
     */
    val extrasRequired: Boolean?
    val extras: List<CloudCommandExtra>?
}
