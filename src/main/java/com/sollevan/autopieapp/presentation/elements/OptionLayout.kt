/*
 * Renders options as one card split into rows 3 dp apart. OptionLayout derives each row's
 * OptionPosition from its index. OptionRow maps that position to corner radii, takes colours from
 * the item or the theme, and routes clicks to item.onClick.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A grouped list of options: the outer corners of the group are rounded, the inner ones are
 * small, following each item's OptionPosition. A click passes the item's text to its onClick.
 */
@Composable
fun OptionLayout(
    modifier: Modifier,
    items: List<OptionItem>
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // One item is ALONE. With two, the first is TOP and the second BOTTOM, so MIDDLE appears
        // only from three items on.
        items.forEachIndexed { index, item ->
            val position = when {
                // Checked first because a single item's index 0 is also lastIndex and would
                // otherwise become TOP.
                items.size == 1 -> OptionPosition.ALONE
                index == 0 -> OptionPosition.TOP
                index == items.lastIndex -> OptionPosition.BOTTOM
                else -> OptionPosition.MIDDLE
            }
            OptionRow(item, position)
        }
    }
}

@Composable
private fun OptionRow(item: OptionItem, position: OptionPosition) {
    val large = 15.dp
    val small = 4.dp
    // Radii run top-start, top-end, bottom-end, bottom-start, so only the group's outer corners
    // get 15 dp.
    val shape = when (position) {
        OptionPosition.TOP -> RoundedCornerShape(large, large, small, small)
        OptionPosition.MIDDLE -> RoundedCornerShape(small)
        OptionPosition.BOTTOM -> RoundedCornerShape(small, small, large, large)
        OptionPosition.ALONE -> RoundedCornerShape(large)
    }
    // A null item colour falls back to the theme surface at 4 dp elevation, and a null text colour
    // to onSurface.
    val containerColor = item.containerColor
        ?: MaterialTheme.colorScheme.surfaceColorAtElevation(4.dp)
    val contentColor = item.contentColor ?: MaterialTheme.colorScheme.onSurface

    // clip precedes background so the colour fills the shape, and padding follows clickable so the
    // padded area is tappable. alpha comes last, dimming a disabled row's text to half but not its
    // background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .clickable(enabled = item.enabled) { item.onClick(item.text) }
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .alpha(if (item.enabled) 1f else 0.5f)
    ) {
        Text(
            text = item.text,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A null summary is hidden; an empty string still adds an empty Text.
        if (item.summary != null) {
            Text(
                text = item.summary,
                color = contentColor.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
    }
}
