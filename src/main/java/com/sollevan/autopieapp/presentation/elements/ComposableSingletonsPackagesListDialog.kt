/*
 * Two identical top-level lambdas, each adding a 10 dp vertical Spacer within a lazy list item.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val spacerFirst: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(10.dp)) }

/**
 * A separate instance with the same output.
 */
val spacerSecond: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(10.dp)) }
