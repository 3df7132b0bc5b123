/*
 * Defines the fixed pieces of the home command list as reusable lambdas: a large bold section
 * title, a smaller faded catalog title, two loading badge items, a recipe tip banner item and two
 * button labels. Most take a LazyItemScope or RowScope receiver, so they can only be passed as
 * lazy list items or row-based button content. Colors are read from MaterialTheme when the lambda
 * is composed, so they follow the active theme.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sollevan.autopieapp.presentation.elements.LoadingBadge
import com.sollevan.autopieapp.presentation.elements.RecipeCreationTipBanner

/**
 * Draws 33 sp bold text in onPrimaryContainer, the same style as the Explore Packages header.
 */
internal val homeCommandsHeader: @Composable (LazyItemScope.() -> Unit) = {
                                    Text(
                                        text = "Commands",
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                        fontSize = 33.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }

/**
 * Unlike the other labels it has no receiver, so it fits slots typed as a plain composable lambda
 * rather than RowScope content.
 */
internal val homeAddLabel: @Composable (() -> Unit) = {
                                            Text(text = "Add")
                                        }

/**
 * Identical to homeCatalogLoadingBadgeItem: both draw LoadingBadge with default arguments.
 */
internal val homeLoadingBadgeItem: @Composable (LazyItemScope.() -> Unit) = {
                                            LoadingBadge()
                                        }

internal val homeCatalogLoadingBadgeItem: @Composable (LazyItemScope.() -> Unit) = {
                                            LoadingBadge()
                                        }

/**
 * An alpha of 0.75 on onPrimaryContainer dims this title compared with the Commands header. Its 17
 * sp semibold text also sits below that header's 33 sp bold.
 */
internal val homeCatalogHeader: @Composable (LazyItemScope.() -> Unit) = {
                                        Text(
                                            text = "Available from the command catalog",
                                            color = MaterialTheme.colorScheme
                                                .onPrimaryContainer
                                                .copy(alpha = 0.75f),
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }

internal val homeRecipeTipBannerItem: @Composable (LazyItemScope.() -> Unit) = {
                                        RecipeCreationTipBanner()
                                    }

/**
 * Row-scoped, so it can only be used as content for a row-based button.
 */
internal val homeInstallNewLabel: @Composable (RowScope.() -> Unit) = {
                                        Text("Install New")
                                    }
