/*
 * Draws one scrolling list of my outgoing and incoming sharing sessions and my share links, all
 * read from the view model's state, plus two dialogs for picking a new link's duration. The dialog
 * flags are local MutableState objects handed to helpers. A clock value that ticks every five
 * seconds is passed down so "viewed ago" lines age without new data. Every action goes to the view
 * model: generating and revoking links, stopping sharing and stopping the service. The list
 * redraws when that state changes.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

/**
 * My location sharing: the sessions with friends, each way, and public share links. New links take
 * a preset or custom duration; each link shows its time left and views and can be shared or
 * revoked. Sharing with friends and the running service can be stopped here too.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareLinksScreen(viewModel: MainViewModel, onViewFriendLocation: (Int, String) -> Unit, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Kept as MutableState objects rather than delegated, so the helpers below can be given the
    // state itself.
    val showDurationDialog = remember { mutableStateOf(false) }
    val showCustomDuration = remember { mutableStateOf(false) }
    // The custom picker opens at 1:00 on a 24-hour dial.
    val timePickerState = rememberTimePickerState(initialHour = 1, initialMinute = 0, is24Hour = true)
    // The cards and viewedAgoText use it as their current time; the loop below advances it.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Loads the sessions and links once on opening, then ticks the "viewed ago" lines every 5 seconds.
    LaunchedEffect(Unit) {
        // Runs each time the screen enters composition. The loop ends when the screen leaves,
        // because delay is cancelled along with the effect.
        viewModel.refreshSharing()
        while (true) {
            delay(5_000)
            nowMs.longValue = System.currentTimeMillis()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My location sharing") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // remember keeps one click handler for the screen's lifetime instead of building a
                // new one on each recomposition.
                Button(onClick = remember { ShowDurationDialogAction(showDurationDialog) }) {
                    Text("Create share link")
                }
            }
            if (state.isServiceRunning) {
                item { BackgroundTrackingCard { viewModel.stopLocationService() } }
            }
            items(state.sharingSessions.sharing_with) { session ->
                Card(modifier = Modifier.fillMaxWidth()) { SharingCardContent(viewModel::stopSharing, session, nowMs) }
            }
            items(state.sharingSessions.shared_with_me) { session ->
                Card(modifier = Modifier.fillMaxWidth()) { SharingSessionContent(session, onViewFriendLocation) }
            }
            items(state.shareTokens) { token ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("Share Link (${token.view_count} views)", fontWeight = FontWeight.SemiBold)
                        TimeRemainingText(token.expires_at)
                        token.last_viewed_at?.let { viewedAgoText(it, nowMs.longValue) }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // ShareLinkAction is built fresh on each composition, unlike the
                            // remembered create-link handler.
                            OutlinedButton(onClick = ShareLinkAction(context, token)) { Text("Share") }
                            OutlinedButton(onClick = RevokeTokenAction(viewModel::revokeShareToken, token)) { Text("Revoke") }
                        }
                    }
                }
            }
            // The placeholder is for links only; empty session lists show nothing.
            if (state.shareTokens.isEmpty()) {
                item { Text("No active share links.", style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }

    // The preset dialog hides while the custom one is up. showDurationDialog stays true, so
    // dismissing the custom dialog brings the preset list back.
    if (showDurationDialog.value && !showCustomDuration.value) {
        // confirmButton is empty because each preset button acts at once: it generates the link
        // and closes the dialog.
        AlertDialog(
            onDismissRequest = { showDurationDialog.value = false },
            confirmButton = { },
            dismissButton = { TextButton(onClick = { showDurationDialog.value = false }) { Text("Cancel") } },
            title = { Text("Share link duration") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each entry destructures into the button label and the minutes passed to
                    // generateShareToken.
                    DURATION_OPTIONS.forEach { (label, minutes) ->
                        OutlinedButton(
                            onClick = {
                                viewModel.generateShareToken(minutes)
                                showDurationDialog.value = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(label) }
                    }
                    OutlinedButton(onClick = { showCustomDuration.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Custom")
                    }
                }
            },
        )
    }

    if (showCustomDuration.value) {
        Dialog(
            onDismissRequest = { showCustomDuration.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The platform default width is turned off for this dialog, so its width is the
            // screen's less 24 dp on each side.
            Surface(modifier = Modifier.padding(horizontal = 24.dp), shape = MaterialTheme.shapes.extraLarge) {
                // Gets generateShareToken and both dialog flags; which dialogs close after a pick
                // is decided there.
                ShareLinksPanelTimeContent(timePickerState, viewModel::generateShareToken, showCustomDuration, showDurationDialog)
            }
        }
    }
}
