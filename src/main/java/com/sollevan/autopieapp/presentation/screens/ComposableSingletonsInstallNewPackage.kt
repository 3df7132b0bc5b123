/*
 * Holds one lazy list item that draws the Explore Packages title, padded by 15 dp spacers above
 * and below.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The spacers sit inside the item, so the 30 dp of vertical space scrolls with the title. The text
 * style matches the home Commands header.
 */
internal val explorePackagesHeader: @Composable (LazyItemScope.() -> Unit) = {
                    Spacer(Modifier.height(15.dp))
                    Text(
                        text = "Explore Packages",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 33.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(15.dp))
                }
