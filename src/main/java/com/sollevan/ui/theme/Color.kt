/*
 * Fixed colour constants. Theme.kt builds its dark scheme from the 80 variants and its light
 * scheme from the 40 variants; the pastels, Purple10, Purple50 and GreenGrey60 are not part of
 * either scheme.
 */
package com.sollevan.ui.theme

import androidx.compose.ui.graphics.Color

// Light tints; the UI draws black text on Purple10 and the pastels.
val Purple10 = Color(0xFFE9DDFF)
val Purple50 = Color(0xFF9A82DB)
val Purple80 = Color(0xFFD0BCFF)
val Purple40 = Color(0xFF6650A4)
val PurpleGrey80 = Color(0xFFCCC2DC)
val PurpleGrey40 = Color(0xFF625B71)
val Pink80 = Color(0xFFEFB8C8)
val Pink40 = Color(0xFF7D5260)

val PastelGreen = Color(0xFFA8E6A1)
val PastelRed = Color(0xFFFF9E9E)
val PastelYellow = Color(0xFFFFE08A)
val PastelBlue = Color(0xFFA7C7FF)
val PastelPurple = Color(0xFFD7B8FF)
val GreenGrey60 = Color(0xFF8FB39A)
