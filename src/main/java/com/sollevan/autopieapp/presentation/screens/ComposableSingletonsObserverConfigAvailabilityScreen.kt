/*
 * Provides two row-scoped labels that both read See Instructions. They are separate values with
 * identical content.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val observerSeeInstructionsLabel: @Composable (RowScope.() -> Unit) = {
                        Text("See Instructions")
                    }

/**
 * Has the same text as observerSeeInstructionsLabel. Change both together to keep the wording the
 * same.
 */
internal val observerSeeInstructionsLabelSecondary: @Composable (RowScope.() -> Unit) = {
                                Text("See Instructions")
                            }
