/*
 * Builds the main screen after login: a top bar, a Friends tab and a Location Sharing tab, all
 * drawn from the single UiState that MainViewModel publishes. HomeScreen turns that state into tab
 * content and keeps its own dialog state in remembered variables. User actions go back to the view
 * model or to the navigation callbacks. The sharing flow runs from a friend card's button into a
 * preset duration dialog, with an optional custom time dialog on top, and ends in
 * viewModel.startSharing. viewedAgoText is a pure helper that SharingTab calls with a clock value
 * that SharingTab refreshes every five seconds.
 */
package net.welvito.locationsharer.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import kotlinx.coroutines.delay
import net.welvito.locationsharer.ui.viewmodel.MainViewModel
import net.welvito.locationsharer.ui.viewmodel.UiState

// Preset sharing durations: label to minutes
internal val DURATION_OPTIONS =
    listOf(
        "15 minutes" to 15,
        "30 minutes" to 30,
        "1 hour" to 60,
        "2 hours" to 120,
        "4 hours" to 240,
    )

/**
 * Hosts both tabs, the add-friend dialog, the two sharing-duration dialogs and an error snackbar.
 * Navigation goes out only through the four callbacks, and all data changes go through viewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onViewFriendLocation: (userId: Int, username: String) -> Unit,
    onMyLocation: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Collected as Compose state, so each new UiState from the view model recomposes the whole
    // screen and both tabs.
    val state by viewModel.state.collectAsState()
    // 0 selects the Friends tab and 1 selects Location Sharing. The when block and the polling
    // effect below are the only readers.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showAddFriendDialog by remember { mutableStateOf(false) }
    var addFriendUsername by remember { mutableStateOf("") }
    // -1 means no friend has been picked. Any other value opens the duration dialog for that
    // friend id and is also the id passed to startSharing.
    var sharingDialogFriendId by remember { mutableIntStateOf(-1) }
    var sharingDialogFriendName by remember { mutableStateOf("") }
    // While true, the preset dialog is hidden by its own condition and the custom dialog is shown
    // instead. sharingDialogFriendId keeps the chosen friend meanwhile.
    var showCustomSharingDuration by remember { mutableStateOf(false) }

    // The clock-style picker is used as a duration, not a time of day. With is24Hour the hour runs
    // 0 to 23, so the longest custom duration is 23 * 60 + 59 = 1439 minutes. It starts at 1:00,
    // which is 60 minutes, and because it is remembered it keeps the last entered value between
    // openings.
    val sharingTimePickerState =
        rememberTimePickerState(
            initialHour = 1,
            initialMinute = 0,
            is24Hour = true,
        )

    // Keyed on Unit, so it loads everything once when HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshAll() }

    // Keyed on selectedTab, so switching tabs cancels the running coroutine. Polling therefore
    // runs only while tab 1 is selected. The delay comes before the call, so the first poll
    // happens 5 seconds after the tab is opened.
    LaunchedEffect(selectedTab) {
        if (selectedTab == 1) {
            while (true) {
                delay(5_000)
                viewModel.refreshSharing()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The badge shows only when userRole is exactly the string "admin". Any
                        // other role, or a different spelling, gets no badge.
                        BadgedBox(
                            badge = {
                                if (state.userRole == "admin") {
                                    Badge { Text("A") }
                                }
                            },
                        ) {
                            Text("${state.username}'s Friends")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onMyLocation) {
                        Icon(Icons.Default.LocationOn, contentDescription = "My location sharing")
                    }
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                    IconButton(onClick = {
                        viewModel.logout {}
                        onLogout()
                    }) {
                        Icon(Icons.Default.ExitToApp, contentDescription = "Logout")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // The tab indices here must match the values tested in the when block and in the
            // polling effect.
            TabRow(selectedTabIndex = selectedTab) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("Friends") },
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("Location Sharing") },
                )
            }

            // Only the selected tab is composed. Leaving tab 1 removes SharingTab, which also
            // stops its clock coroutine.
            when (selectedTab) {
                // onShareLocation only records the friend's id and name. A non -1 id is what makes
                // the duration dialog appear.
                0 -> FriendsTab(
                    state = state,
                    onAddFriend = { showAddFriendDialog = true },
                    onAcceptRequest = { viewModel.acceptFriendRequest(it) },
                    onDeclineRequest = { viewModel.declineFriendRequest(it) },
                    onShareLocation = { friendId, friendUsername ->
                        sharingDialogFriendId = friendId
                        sharingDialogFriendName = friendUsername
                    },
                )
                1 -> SharingTab(
                    state = state,
                    onStopSharing = { viewModel.stopSharing() },
                    onViewLocation = onViewFriendLocation,
                    onRevokeToken = { token -> viewModel.revokeShareToken(token) },
                    onStopService = { viewModel.stopLocationService() },
                )
            }
        }
    }

    // Add friend dialog
    if (showAddFriendDialog) {
        // Sending trims the name and then clears the field. Cancel and outside dismiss only close
        // the dialog, so typed text is still there next time. The confirm button stays disabled
        // while the field is blank or whitespace.
        AlertDialog(
            onDismissRequest = { showAddFriendDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.sendFriendRequest(addFriendUsername.trim())
                        addFriendUsername = ""
                        showAddFriendDialog = false
                    },
                    enabled = addFriendUsername.isNotBlank(),
                ) { Text("Send Request") }
            },
            dismissButton = {
                TextButton(onClick = { showAddFriendDialog = false }) { Text("Cancel") }
            },
            title = { Text("Add Friend") },
            text = {
                OutlinedTextField(
                    value = addFriendUsername,
                    onValueChange = { addFriendUsername = it },
                    label = { Text("Username") },
                    singleLine = true,
                )
            },
        )
    }

    // Duration picker for sharing
    if (sharingDialogFriendId != -1 && !showCustomSharingDuration) {
        // The empty confirmButton is left this way because each duration option starts sharing
        // itself. Cancel or dismiss resets the id to -1, which closes the dialog without sharing.
        AlertDialog(
            onDismissRequest = { sharingDialogFriendId = -1 },
            confirmButton = { },
            dismissButton = {
                TextButton(onClick = { sharingDialogFriendId = -1 }) { Text("Cancel") }
            },
            title = { Text("Share with $sharingDialogFriendName") },
            text = {
                Column {
                    Text("How long do you want to share your location?")
                    Spacer(modifier = Modifier.height(12.dp))
                    // Each preset button sends its minute value, for example 120 for "2 hours",
                    // then resets the id to close the dialog.
                    DURATION_OPTIONS.forEach { (label, minutes) ->
                        OutlinedButton(
                            onClick = {
                                viewModel.startSharing(sharingDialogFriendId, minutes)
                                sharingDialogFriendId = -1
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(label)
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    // Only sets the flag. The friend id stays set, so the custom dialog still
                    // knows whom to share with.
                    OutlinedButton(
                        onClick = { showCustomSharingDuration = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Custom")
                    }
                }
            },
        )
    }

    // Custom duration time picker for sharing
    if (showCustomSharingDuration) {
        // Dismissing this dialog only clears the flag. The friend id is still set, so the preset
        // dialog reappears instead of the flow ending. Turning off usePlatformDefaultWidth lets
        // the Surface padding decide the width.
        Dialog(
            onDismissRequest = { showCustomSharingDuration = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier.padding(horizontal = 24.dp),
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Share Duration", style = MaterialTheme.typography.titleLarge)
                    Spacer(modifier = Modifier.height(16.dp))
                    TimeInput(state = sharingTimePickerState)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Read on every recomposition, so the label follows the picker as it changes.
                    // For example, 1 hour 30 minutes gives 1 * 60 + 30 = 90.
                    val customMinutes =
                        sharingTimePickerState.hour * 60 + sharingTimePickerState.minute
                    Text(
                        "Sharing for: $customMinutes minutes",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Row {
                        TextButton(onClick = { showCustomSharingDuration = false }) { Text("Cancel") }
                        // Confirm recomputes the same minutes from the picker. A 00:00 entry gives
                        // 0, and the press is then ignored with the dialog left open. A positive
                        // value starts sharing and clears both the flag and the id, which closes
                        // both dialogs.
                        TextButton(
                            onClick = {
                                val dur = sharingTimePickerState.hour * 60 + sharingTimePickerState.minute
                                if (dur > 0) {
                                    viewModel.startSharing(sharingDialogFriendId, dur)
                                    showCustomSharingDuration = false
                                    sharingDialogFriendId = -1
                                }
                            },
                        ) {
                            Text("Confirm")
                        }
                    }
                }
            }
        }
    }

    // Error snackbar
    state.error?.let { err ->
        // Kept on screen for a few seconds so that it can be read, then cleared.
        LaunchedEffect(err) {
            // Keyed on the message, so a different error restarts the 4-second timer. clearError
            // then sets error to null, which removes the snackbar.
            delay(4_000)
            viewModel.clearError()
        }
        // Drawn after the Scaffold in the same content, outside any SnackbarHost, and it stays as
        // long as state.error is non-null.
        Snackbar(modifier = Modifier.padding(16.dp)) {
            Text(err)
        }
    }
}

/**
 * Stateless list of the friend data in UiState. It changes nothing itself, and every action is
 * handed back to HomeScreen through the callbacks.
 */
@Composable
private fun FriendsTab(
    state: UiState,
    onAddFriend: () -> Unit,
    onAcceptRequest: (Int) -> Unit,
    onDeclineRequest: (Int) -> Unit,
    onShareLocation: (friendId: Int, friendUsername: String) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Add Friend button is always the first item, even when both lists are empty.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Button(onClick = onAddFriend) {
                    Icon(Icons.Default.Person, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Add Friend")
                }
            }
        }

        // The header and cards appear only when there are pending requests, so an empty list adds
        // no items.
        if (state.pendingRequests.isNotEmpty()) {
            item { Text("Pending Requests", style = MaterialTheme.typography.labelLarge) }
            items(state.pendingRequests) { req ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the sender's name, taken from the request object rather than from
                        // the friends list.
                        Text(req.sender_username, modifier = Modifier.weight(1f))
                        // Requests are accepted and declined by the request id, not by user id.
                        IconButton(onClick = { onAcceptRequest(req.id) }) {
                            Icon(Icons.Default.Check, "Accept", tint = MaterialTheme.colorScheme.tertiary)
                        }
                        IconButton(onClick = { onDeclineRequest(req.id) }) {
                            Icon(Icons.Default.Close, "Decline", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }

        if (state.friends.isNotEmpty()) {
            item { Text("Friends", style = MaterialTheme.typography.labelLarge) }
            items(state.friends) { friend ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(friend.username, style = MaterialTheme.typography.titleMedium)
                                // Maps the three known status strings to labels. Any other status
                                // is shown as its raw string.
                                val statusText =
                                    when (friend.status) {
                                        "pending_outgoing" -> "Request sent..."
                                        "pending_incoming" -> "Wants to be friends"
                                        "accepted" -> "Friend"
                                        else -> friend.status
                                    }
                                Text(statusText, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Only accepted friends get a Share Location button, so pending entries
                        // can never open the duration dialog.
                        if (friend.status == "accepted") {
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                            ) {
                                OutlinedButton(
                                    onClick = { onShareLocation(friend.id, friend.username) },
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                    modifier = Modifier.height(32.dp),
                                ) {
                                    Text("Share Location")
                                }
                            }
                        }
                    }
                }
            }
        }

        // The empty message needs both lists empty. One pending request alone is enough to hide
        // it.
        if (state.friends.isEmpty() && state.pendingRequests.isEmpty()) {
            item {
                Text(
                    "No friends yet. Add a friend to start sharing locations.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Format an ISO 8601 UTC timestamp (a trailing Z is appended if missing) as a
 * "viewed Xs/Xm/Xh ago" string.
 * Returns null if a day or more has passed or the string cannot be parsed.
 */
internal fun viewedAgoText(isoTimestamp: String, nowMs: Long): String? {
    return try {
        // A string without a trailing Z gets one added before parsing, so a bare timestamp is read
        // as UTC.
        val instant = Instant.parse(if (isoTimestamp.endsWith("Z")) isoTimestamp else "${isoTimestamp}Z")
        val diffMs = nowMs - instant.toEpochMilli()
        when {
            // Timestamps in the future give a negative diff, which falls in this branch and is
            // clamped to "viewed 0s ago". A diff of 45_500 ms gives 45s.
            diffMs < 60_000 -> "viewed ${(diffMs / 1000).coerceAtLeast(0)}s ago"
            // Integer division truncates. 150_000 ms gives "viewed 2m ago".
            diffMs < 3_600_000 -> "viewed ${diffMs / 60_000}m ago"
            // For example, 7_200_000 ms gives "viewed 2h ago". From 86_400_000 ms on, the else
            // branch returns null and callers show nothing.
            diffMs < 86_400_000 -> "viewed ${diffMs / 3_600_000}h ago"
            else -> null
        }
    } catch (_: Exception) {
        // Any exception, including a parse failure, yields null, so callers just skip the line.
        null
    }
}

/**
 * Lists outgoing sessions, incoming sessions and share tokens from UiState, plus the background
 * tracking card while the service runs. Link copying and sharing happen here through Android
 * services; other actions go back through the callbacks.
 */
@Composable
private fun SharingTab(
    state: UiState,
    onStopSharing: () -> Unit,
    onViewLocation: (userId: Int, username: String) -> Unit,
    onRevokeToken: (String) -> Unit,
    onStopService: () -> Unit,
) {
    val context = LocalContext.current
    // Held as state so each tick recomposes the rows that pass nowMs to viewedAgoText. This keeps
    // the "viewed ago" labels current between server refreshes.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Tick every 5 seconds to keep "viewed ago" timestamps fresh
    LaunchedEffect(Unit) {
        // Runs only while SharingTab is composed. Switching to the Friends tab removes SharingTab
        // and cancels this loop.
        while (true) {
            delay(5_000)
            nowMs = System.currentTimeMillis()
        }
    }

    // isServiceRunning is not counted, so the empty message can appear under the background
    // tracking card.
    val hasAnything = state.sharingSessions.sharing_with.isNotEmpty() ||
        state.sharingSessions.shared_with_me.isNotEmpty() ||
        state.shareTokens.isNotEmpty()

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Background tracking card
        if (state.isServiceRunning) {
            item {
                // Shown only while state.isServiceRunning is true, and it receives the
                // stop-service callback.
                BackgroundTrackingCard(onStopService)
            }
        }

        if (state.sharingSessions.sharing_with.isNotEmpty()) {
            item { Text("Sharing With", style = MaterialTheme.typography.labelLarge) }
            // One card for each session in which the user shares their own location with someone.
            items(state.sharingSessions.sharing_with) { session ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("With ${session.username} (you share with them)", fontWeight = FontWeight.SemiBold)
                            TimeRemainingText(session.end_time)
                            // The viewed line is hidden when last_viewed_at is null, unparseable,
                            // or a day old or more.
                            session.last_viewed_at?.let { lastViewed ->
                                val agoText = viewedAgoText(lastViewed, nowMs)
                                if (agoText != null) {
                                    Text(agoText, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        // The button passes no session data. It triggers onStopSharing, which
                        // HomeScreen wires to viewModel.stopSharing() with no arguments.
                        Button(onClick = onStopSharing) { Text("Stop") }
                    }
                }
            }
        }

        if (state.sharingSessions.shared_with_me.isNotEmpty()) {
            item { Text("Shared With Me", style = MaterialTheme.typography.labelLarge) }
            // Sessions where someone shares their location with the user. Only these cards lead to
            // location viewing.
            items(state.sharingSessions.shared_with_me) { session ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("${session.username} (they share with you)", fontWeight = FontWeight.SemiBold)
                        TimeRemainingText(session.end_time)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Passes the sharer's user_id and username straight to the
                        // onViewFriendLocation navigation callback.
                        OutlinedButton(
                            onClick = { onViewLocation(session.user_id, session.username) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Default.LocationOn, contentDescription = null)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("View Location")
                        }
                    }
                }
            }
        }

        if (state.shareTokens.isNotEmpty()) {
            item { Text("Active Share Tokens", style = MaterialTheme.typography.labelLarge) }
            // Each token's link is built by appending token.token to a fixed base. Copy and share
            // both use this same string.
            items(state.shareTokens) { token ->
                val shareUrl = "https://locations.example:5000/share/${token.token}"
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // view_count is shown exactly as it arrives in UiState.
                        Text("Share Link (${token.view_count} views)", fontWeight = FontWeight.SemiBold)
                        TimeRemainingText(token.expires_at)
                        token.last_viewed_at?.let { lastViewed ->
                            val agoText = viewedAgoText(lastViewed, nowMs)
                            if (agoText != null) {
                                Text(agoText, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Puts the link on the system clipboard as plain text and confirms
                            // with a short toast.
                            OutlinedButton(
                                onClick = {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("Share link", shareUrl))
                                    Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Icon(Icons.Default.ContentCopy, contentDescription = null)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Copy Link")
                            }
                            // Sends the link as plain text through the system chooser, which lets
                            // the user pick the target app.
                            OutlinedButton(
                                onClick = {
                                    val sendIntent = Intent().apply {
                                        action = Intent.ACTION_SEND
                                        putExtra(Intent.EXTRA_TEXT, shareUrl)
                                        type = "text/plain"
                                    }
                                    context.startActivity(Intent.createChooser(sendIntent, "Share location link"))
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Icon(Icons.Default.Share, contentDescription = null)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Share...")
                            }
                            // Passes only the token string to onRevokeToken. The semantics
                            // description names the button's purpose, while the icon keeps its own
                            // shorter label.
                            OutlinedButton(
                                onClick = { onRevokeToken(token.token) },
                                modifier = Modifier.semantics { contentDescription = "Revoke share link" },
                            ) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = "Revoke",
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Shown only when both session lists and the token list are all empty.
        if (!hasAnything) {
            item {
                Text(
                    "No active sharing sessions. Share with a friend or create a share link to see them here.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
