/*
 * Collects plain text labels for package and dependency actions and for closing. Four take a
 * RowScope receiver for button content. restoreCommandPackagesLabel has no receiver, so it fits
 * slots typed as a plain composable lambda.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val installMissingPackagesLabel: @Composable (RowScope.() -> Unit) = {
                                    Text("Install missing packages")
                                }

/**
 * A slash joins two actions, check and retry, in one label.
 */
internal val checkRetryPackagesLabel: @Composable (RowScope.() -> Unit) = {
                                    Text("Check / retry packages")
                                }

internal val settingsCloseLabel: @Composable (RowScope.() -> Unit) = {
                                    Text("Close")
                                }

internal val restoreCommandPackagesLabel: @Composable (() -> Unit) = {
                            Text("Restore command packages")
                        }

internal val fixDependenciesLabel: @Composable (RowScope.() -> Unit) = {
                            Text("Fix dependencies")
                        }
