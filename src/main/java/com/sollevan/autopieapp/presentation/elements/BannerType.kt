/*
 * Defines four banner kinds as singleton objects of a sealed class. Each kind maps to a Material
 * icon and a theme tint color through exhaustive when-expressions, so a banner can get both from
 * one value.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.sollevan.ui.theme.PastelGreen
import com.sollevan.ui.theme.PastelRed
import com.sollevan.ui.theme.PastelYellow
import com.sollevan.ui.theme.Purple50

sealed class BannerType {
    object Info : BannerType()
    object Success : BannerType()
    object Warning : BannerType()
    object Error : BannerType()

    /**
     * The when is recomputed on each read and needs no else branch because the class is sealed, so
     * a new subtype fails to compile until it gets an icon here.
     */
    val icon: ImageVector
        get() = when (this) {
            Info -> Icons.Rounded.Info
            Success -> Icons.Filled.CheckCircle
            Warning -> Icons.Rounded.Warning
            Error -> Icons.Filled.Error
        }

    /**
     * Same exhaustive mapping as icon, using pastel or purple theme colors.
     */
    val tintColor: Color
        get() = when (this) {
            Info -> Purple50
            Success -> PastelGreen
            Warning -> PastelYellow
            Error -> PastelRed
        }
}
