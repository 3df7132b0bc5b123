/*
 * Draws a three-button bottom navigation bar that both shows and changes a selection index held in
 * a MutableIntState passed in by the caller. Each button writes its own fixed index into that
 * state when tapped. Each button also reads the same state while composing to choose its fill
 * colour, so a tap triggers recomposition and moves the highlight.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person2
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.sollevan.autopieapp.R
import com.sollevan.ui.theme.Purple10

/**
 * The caller owns selectedItem and can observe the index written here; this function only writes
 * 0, 1 or 2, and any other value leaves every button unhighlighted.
 */
@Composable
fun AppBottomBar(
    selectedItem: MutableIntState

){

    // Zero tonal elevation keeps Material 3 from adding an elevation tint to the bar's container
    // colour.
    NavigationBar(
        tonalElevation = 0.dp
    ) {
        // SpaceBetween inside the 25dp side padding pushes the first and last buttons to the edges
        // and centres the middle one; the three 95dp buttons plus 50dp of padding need at least
        // 335dp of width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(105.dp)
                .padding(horizontal = 25.dp)
                .align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {

            // A button is filled with Purple10 at 15% alpha only when the index matches its own;
            // otherwise it is transparent. With border set to null, that fill is the only
            // selection cue; for example, intValue 1 tints only the middle button.
            OutlinedButton(
                onClick = { selectedItem.intValue = 0},
                Modifier
                    .height(70.dp)
                    .width(95.dp)
                    .clickable{}
                    .align(Alignment.CenterVertically),

                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (selectedItem.intValue == 0) Purple10.copy(0.15f) else Color.Transparent
                ),
                border = null,
                contentPadding = PaddingValues(10.dp)

            ){
                // This text is what accessibility services announce for the icon-only button.
                Icon(imageVector = Icons.Outlined.Person2, contentDescription = "perfil", modifier = Modifier.size(32.dp))
            }
            OutlinedButton(
                onClick = { selectedItem.intValue = 1 },
                Modifier
                    .height(70.dp)
                    .width(95.dp)
                    .align(Alignment.CenterVertically),

                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (selectedItem.intValue == 1) Purple10.copy(0.15f) else Color.Transparent
                ),
                border = null,
                contentPadding = PaddingValues(5.dp)
            ){
                // This icon comes from a drawable resource through painterResource rather than
                // from the Icons set.
                Icon(
                    modifier = Modifier.size(32.dp),
                    painter = painterResource(id = R.drawable.technology_24),
                    contentDescription = "technology",

                )
            }
            // Tapping stores 2, which highlights this button and clears the fill on the other two
            // on the next recomposition.
            OutlinedButton(
                onClick = { selectedItem.intValue = 2 },
                Modifier
                    .height(70.dp)
                    .width(95.dp)
                    .align(Alignment.CenterVertically),

                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (selectedItem.intValue == 2) Purple10.copy(0.15f) else Color.Transparent
                ),
                border = null,
                contentPadding = PaddingValues(10.dp)
            ){
                Icon(
                    imageVector = Icons.Rounded.Settings,
                    contentDescription = "settings",
                    modifier = Modifier.size(32.dp)
                )
            }

        }
    }

}
