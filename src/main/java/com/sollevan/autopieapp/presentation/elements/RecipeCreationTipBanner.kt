/*
 * A static tip row with no parameters or callbacks: an icon, a 12 dp gap and a wrapping text, on a
 * rounded card tinted from BannerType.Info.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Footer tip that new commands (recipes) can be created in the main app or installed from the
 * command catalog.
 */
@Composable
fun RecipeCreationTipBanner() {
    // Icon and tint both come from this one BannerType, so changing it updates both together.
    val type = BannerType.Info
    // clip precedes background so the 12% tint fills the rounded shape. padding comes last and
    // insets the content by 15 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(type.tintColor.copy(alpha = 0.12f))
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is what screen readers announce for the icon.
        Icon(
            imageVector = type.icon,
            contentDescription = "Tip",
            tint = type.tintColor,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        // With no weight, Row measures the text against the width left after the icon and spacer,
        // so it wraps instead of overflowing.
        Text(
            text = "Tip: create your own commands with the + button in the main app, " +
                "or install ready ones from the command catalog.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 14.sp
        )
    }
}
