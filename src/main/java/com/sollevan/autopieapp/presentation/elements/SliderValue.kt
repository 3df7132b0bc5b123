/*
 * Integer ties round upward, so 2.5 gives "3". Decimals round half-up to two places without
 * trailing zeros, so 0.125 gives "0.13" and 2.0 gives "2".
 */
package com.sollevan.autopieapp.presentation.elements

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

/**
 * Slider position as the text handed to the command: a whole number for integer sliders,
 * otherwise at most two decimals without trailing zeros (0.7000001 -> "0.7").
 */
fun toSliderValue(value: Float, isInteger: Boolean): String =
    if (isInteger) {
        value.roundToInt().toString()
    } else {
        BigDecimal(value.toDouble()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
