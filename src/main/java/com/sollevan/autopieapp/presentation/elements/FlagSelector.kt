/*
 * Renders one CommandExtra as a rounded card row with its name, an optional description and a
 * checkbox on the right. The composable keeps no state of its own. The caller supplies `checked`
 * and receives each toggle through `onCheckedChange`, so the box only changes once the caller
 * stores the new value and recomposes with it.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.data.CommandExtra

@Composable
fun FlagSelector(
    extra: CommandExtra,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The order of the modifiers matters. Clipping comes before the background so the fill gets
    // rounded corners, and padding comes after the background so the padded area is also filled.
    Row (
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes 80% of the row's width, which leaves the rest for the spacer and
        // the checkbox.
        Column(
            modifier = Modifier.fillMaxWidth(.8f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = extra.name,
                modifier = Modifier,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty description adds no second Text, so the card holds only the name line with
            // no blank gap.
            if (extra.description.isNotEmpty()) {
                Text(
                    text = extra.description,
                    modifier = Modifier,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
        Spacer(modifier = Modifier.width(3.dp))
        Box(
            modifier = Modifier.padding(1.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The callback is passed straight through, so the checkbox's state changes only
            // through the caller.
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                modifier = Modifier
            )
        }
    }
}
