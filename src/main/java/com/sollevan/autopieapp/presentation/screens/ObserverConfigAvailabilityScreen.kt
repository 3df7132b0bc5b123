/*
 * Draws a fixed column, aligned to the top left, that tells the user an observer config is needed
 * and offers a button to create one. A second prompt about share commands follows, with a button
 * to check proposals. The screen takes no parameters and holds no state.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ObserverConfigNotAvailableScreen(){
    Column(
        modifier = Modifier
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With 30sp text and a 50sp line height, the heading keeps wide spacing when it wraps.
        Text(text = "You need to create an observer config.", fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 50.sp)
        Spacer(Modifier.height(10.dp))

        Button(onClick = {  }, shape = RoundedCornerShape(15.dp)) {
            Text("Create observer config")
        }
        // A 37dp gap separates the two prompt-and-button groups, while a 10dp gap sits under each
        // heading.
        Spacer(Modifier.height(37.dp))
        Text(text = "You can also create a share command.", fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 50.sp)
        Spacer(Modifier.height(10.dp))
        Button(onClick = {  }, shape = RoundedCornerShape(15.dp)) {
            Text("Check proposals")
        }
    }
}
