/*
 * Builds the header card at the top of the settings screen. It shows the app name beside its build
 * version, a credit line and a request for support, followed by two equal-width buttons that open
 * the project's Discord and GitHub pages. The text comes from string resources, build config and
 * fixed literals, and the colours come from the current Material theme. Each button passes a fixed
 * address to the platform URI handler, which opens it outside the app.
 */
package com.sollevan.autopieapp.presentation.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollevan.BuildConfig
import com.sollevan.R
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel

import org.koin.java.KoinJavaComponent.inject

/**
 * Takes no parameters, so every call site renders the same card, and its width is set by whatever
 * column or list holds it.
 */
@Composable
fun SettingsHeader() {

    val viewModel: MainViewModel by inject(MainViewModel::class.java)
    val name: String = stringResource(id = R.string.app_name)
    // The version string is built once and kept by remember, so recompositions do not repeat the
    // concatenation. For example, a VERSION_NAME of 1.2.0 is shown as v1.2.0.
    val version: String = remember { "v${BuildConfig.VERSION_NAME}" }
    val discordIcon: Painter = painterResource(id = R.drawable.ic_discord)
    val githubIcon: Painter = painterResource(id = R.drawable.ic_github)
    // The handler is read here during composition because composition locals cannot be read inside
    // the onClick lambdas. The lambdas capture this instance instead.
    val uriHandler = LocalUriHandler.current


    val scope = rememberCoroutineScope()

    // Modifier order matters here. The outer vertical padding sits outside the background and
    // leaves a 16dp gap above and below the card. The background then paints the rounded, slightly
    // elevated surface, and the inner 24dp padding insets the content from its edges.
    Column(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 16.dp)
            .background(
                MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp),
                RoundedCornerShape(24.dp)
            )
            .padding(24.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Bottom alignment puts the smaller version label on the same baseline area as the bottom
        // of the larger 22sp name, rather than centring it.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(5.dp))
            // The explicit 12sp fontSize overrides the size from titleSmall, while the style still
            // supplies its other attributes.
            Text(
                text = version,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                fontSize = 12.sp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "example-dev (Jane Doe)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Please consider donating if this app helped you. Or you can star us on Github.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // The larger 24dp gap sets the buttons apart from the 8dp-spaced text block above them.
        Spacer(modifier = Modifier.height(24.dp))
        // spacedBy puts an 8dp gap between the two buttons without adding space at the outer
        // edges.
        Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,

            ) {


            // Both buttons use weight(1f), so the Row splits the width left after the 8dp gap
            // evenly between them, whatever the label lengths are.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .weight(1f)
                    .semantics { contentDescription = "" },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = MaterialTheme.colorScheme
                        .primary.copy(alpha = 0.12f),
                    disabledContentColor = MaterialTheme.colorScheme
                        .onPrimary.copy(alpha = 0.12f)
                ),
                onClick = {
                    uriHandler.openUri("https://discord.gg/example-invite")
                },
                shape = RoundedCornerShape(8.dp)
            ) {
                // The icon has a null description because the Text beside it already labels the
                // button for accessibility services.
                Icon(
                    painter = discordIcon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Discord")
            }

            // Uses tertiary colours so this button stands apart from the primary-coloured Discord
            // button next to it.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .height(52.dp)
                    .semantics { contentDescription = "" },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.tertiary,
                    contentColor = MaterialTheme.colorScheme.onTertiary,
                    disabledContainerColor = MaterialTheme.colorScheme
                        .tertiary.copy(alpha = 0.12f),
                    disabledContentColor = MaterialTheme.colorScheme
                        .onTertiary.copy(alpha = 0.12f)
                ),
                onClick = {
                    uriHandler.openUri("https://github.com/example-dev/AutoPie")

                },
                shape = RoundedCornerShape(8.dp)
            ) {
                // Unlike the Discord icon, this one has no explicit size modifier.
                Icon(
                    painter = githubIcon,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Github")
                Spacer(modifier = Modifier.width(8.dp))
                // A decorative trailing star that matches the text's invitation to star the
                // project. Like the other icons, it has no content description of its own.
                Icon(imageVector = Icons.Default.Star, contentDescription = null)
            }


        }
    }
}
