/*
 * Renders one catalog command as a card and decides its install badge. The installed version, from
 * either parameter, is checked against the catalog version with isCloudCommandUpdateAvailable.
 * That one result picks the pill text and colour and the version line. The default tap first
 * stores the selection in CloudCommandsViewModel, then dispatches OpenCloudCommandDetails through
 * MainViewModel.
 */
package com.sollevan.autopieapp.presentation.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollevan.autopieapp.domain.ViewModelEvent
import com.sollevan.autopieapp.domain.model.CloudCommandModel
import com.sollevan.autopieapp.presentation.viewModels.CloudCommandsViewModel
import com.sollevan.autopieapp.presentation.viewModels.MainViewModel
import com.sollevan.autopieapp.presentation.viewModels.isCloudCommandUpdateAvailable
import com.sollevan.ui.theme.PastelGreen
import com.sollevan.ui.theme.PastelYellow
import org.koin.androidx.compose.koinViewModel
import org.koin.java.KoinJavaComponent

/**
 * A catalog command: name, id, summary and version, with an "UPDATE" or "INSTALLED" pill when an
 * installed version is known. Both installedCommandByVersion and installedVersion name the
 * installed version (callers use either). Without onClick a tap selects the command and opens the
 * catalog details sheet of the main app.
 */
@Composable
fun CloudCommandCard(
    command: CloudCommandModel,
    installedCommandByVersion: String? = null,
    installedVersion: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Resolved even when a custom onClick is given, though only the default tap uses it.
    val cloudCommandsViewModel = koinViewModel<CloudCommandsViewModel>()
    // installedCommandByVersion wins when both are given: ("1.0", "2.0") treats 1.0 as installed.
    val installed = installedCommandByVersion ?: installedVersion
    // With no installed version the check is skipped, so an uninstalled command never shows
    // UPDATE.
    val updateAvailable = installed != null && isCloudCommandUpdateAvailable(command.version, installed)
    // A caller's onClick replaces the default entirely, including the selection step.
    val onCardClick: () -> Unit = onClick ?: {
        // inject returns a lazy delegate, so MainViewModel is fetched from Koin only when
        // dispatchEvent is reached, on each tap.
        val mainViewModel: MainViewModel by KoinJavaComponent.inject(MainViewModel::class.java)
        // Must stay before the dispatch, so the selection is already set when the event is
        // handled.
        cloudCommandsViewModel.selectCommand(command, installed)
        mainViewModel.dispatchEvent(ViewModelEvent.OpenCloudCommandDetails)
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCardClick() },
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Blank names fall back to the id. weight(1f) lets the title wrap in the width
                // left after the pill takes its natural size.
                Text(
                    text = command.name.ifBlank { command.id },
                    modifier = Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The pill shows only when an installed version is known: yellow UPDATE or green
                // INSTALLED.
                if (installed != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (updateAvailable) PastelYellow else PastelGreen)
                            .padding(horizontal = 5.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = if (updateAvailable) "UPDATE" else "INSTALLED",
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The id always shows, on one ellipsised line, even when it already stands in for a
            // blank name.
            Text(
                text = command.id,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank summary skips its spacer too, so no empty gap is left.
            if (command.summary.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = command.summary,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A blank catalog version hides the whole line, even for an installed command.
            if (command.version.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // With an update both versions show: installed 1.0 and catalog 1.2 give "v1.0 →
                // v1.2".
                Text(
                    text = if (updateAvailable) "v$installed → v${command.version}" else "v${command.version}",
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.55f),
                    fontSize = 13.sp
                )
            }
        }
    }
}
