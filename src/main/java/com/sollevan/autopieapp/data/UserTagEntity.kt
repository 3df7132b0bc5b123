package com.sollevan.autopieapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A tag chip added by the user on the Home tab.
 */
@Entity
data class UserTagEntity(
    @PrimaryKey val id: String,
    val tag: String,
)
