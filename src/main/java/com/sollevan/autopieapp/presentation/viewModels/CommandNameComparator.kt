/*
 * Orders cloud commands alphabetically by name, ignoring case, by lowercasing both names before
 * comparing; names differing only in case compare as equal.
 */
package com.sollevan.autopieapp.presentation.viewModels

import com.sollevan.autopieapp.domain.model.CloudCommandModel

import java.util.Comparator

import kotlin.comparisons.compareValues

class CommandNameComparator : java.util.Comparator<CloudCommandModel>{
    override fun compare(
        left: CloudCommandModel,
        right: CloudCommandModel
    ): Int {
        return compareValues(left.name.lowercase(), right.name.lowercase())
    }
}
