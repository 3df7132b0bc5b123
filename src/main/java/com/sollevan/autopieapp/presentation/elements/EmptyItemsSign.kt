/*
 * Provides two placeholder composables for lists: a faded icon above a caption when there are no
 * items, and a spinner while loading. Both center their content in a full-width box fixed at 500
 * dp tall, so swapping one for the other keeps the same footprint.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmptyItemsBadge(
    icon: ImageVector,
    text: String
){
    // The fixed 500 dp height centers content within that area rather than within the parent's
    // full height.
    Box(modifier = Modifier
        .height(500.dp)
        .fillMaxWidth(), contentAlignment = Alignment.Center){
        Column(horizontalAlignment = Alignment.CenterHorizontally){
        // The content description stays the same string whatever icon or text the caller passes.
        Icon(
            imageVector = icon,
            contentDescription = "Empty shares list",
            modifier = Modifier
                .padding(4.dp)
                .size(100.dp),
            tint = Color.White.copy(alpha = 0.4f)
        )
        Spacer(Modifier.height(15.dp))
        // The caption's alpha of 0.7 is higher than the icon's 0.4, so the text stands out against
        // the dimmer icon.
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 15.7.sp
        )
    }
    }
}

@Composable
fun LoadingBadge(){
    Box(modifier = Modifier
        .height(500.dp)
        .fillMaxWidth(), contentAlignment = Alignment.Center){
        Column(horizontalAlignment = Alignment.CenterHorizontally){
            // Shows an indeterminate spinner, since no progress value is passed.
            CircularProgressIndicator(
                modifier = Modifier.size(50.dp),
                strokeWidth = 3.dp
            )}
    }
}
