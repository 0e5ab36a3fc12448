/*
 * Shows one friend's shared location on an osmdroid map, with a card of details and actions
 * beneath it. MapScreen collects MainViewModel state. Entering the screen starts watching the
 * friend's and the user's own location, and leaving it stops both. Effects keyed on each location
 * value move a reusable marker on the MapView, which the AndroidView factory stores in remembered
 * state; until that view exists, the effects draw nothing for the value they were given. The card
 * computes the distance between the two points and turns the ISO UTC strings from the API into
 * local time, time remaining and time since the update. Its buttons pass the point to a maps app,
 * the clipboard or the system share sheet.
 */
package net.welvito.locationsharer.ui.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import net.welvito.locationsharer.api.LocationData
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Minute-precision local timestamp pattern, built once and used only by formatLocalDateTime.
 */
private val localDateTimeFmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Screen-level composable; friendId selects both the location feed to watch and the sharing
 * session whose end time is shown, while friendName is only used for display and passed to the
 * view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    viewModel: MainViewModel,
    friendId: Int,
    friendName: String,
    onBack: () -> Unit
) {
    // Every new state emission recomposes the screen, which re-runs the location-keyed effects
    // below whenever those values change.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Reference to the view created in the AndroidView factory, so the effects can reach it; it
    // stays null until the factory has run.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Detail level from 1 to 3; the AndroidView update block applies it as the map's
    // tilesScaleFactor and redraws on each recomposition.
    var mapTileScale by remember { mutableStateOf(1) }
    // Marker overlays
    var friendMarker by remember { mutableStateOf<Marker?>(null) }
    // Both markers are created on first use and then reused, so each location only ever has one
    // overlay on the map.
    var myMarker by remember { mutableStateOf<Marker?>(null) }

    // Live 1-second clock so "X seconds ago" ticks up between real location updates
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so one loop runs for as long as the screen is composed and is cancelled when
    // it leaves; each tick changes nowMs, which formatTimeAgo reads to recompute the relative
    // time.
    LaunchedEffect(Unit) {
        while (true) { delay(1000L); nowMs = System.currentTimeMillis() }
    }

    // Start watching both friend location and my own location for distance
    LaunchedEffect(friendId) {
        // osmdroid sends this value as the HTTP User-Agent when it requests map tiles.
        org.osmdroid.config.Configuration.getInstance().userAgentValue = context.packageName
        // Keyed on friendId, so composing the screen for another friend starts watching that
        // friend instead.
        viewModel.startWatchingFriendLocation(friendId, friendName)
        viewModel.startWatchingMyLocation()
    }
    // Keyed on Unit, so both watchers are stopped only when the screen leaves composition, not
    // when friendId changes.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.stopWatchingFriendLocation()
            viewModel.stopWatchingMyLocation()
        }
    }

    // Update friend marker when location changes and center the map on it
    LaunchedEffect(state.viewedFriendLocation) {
        // Runs again whenever the friend's location object changes; with no location or no map
        // yet, nothing is drawn for this value.
        val loc = state.viewedFriendLocation ?: return@LaunchedEffect
        val mv = mapView ?: return@LaunchedEffect
        val point = GeoPoint(loc.latitude, loc.longitude)
        // The map re-centers on every update, so a position the user has panned to is replaced at
        // the next location change.
        mv.controller.animateTo(point)
        if (friendMarker == null) {
            friendMarker = Marker(mv).apply {
                title = friendName
                // Bottom anchor puts the tip of the default pin on the point rather than its
                // middle.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                mv.overlays.add(this)
            }
        }
        // Position is set on every run, including the one that created the marker.
        friendMarker?.position = point
        // Redraw is needed because changing an overlay's position does not repaint the map by
        // itself.
        mv.invalidate()
    }

    // Show my own location as a smaller dot
    LaunchedEffect(state.myLocation) {
        val loc = state.myLocation ?: return@LaunchedEffect
        val mv = mapView ?: return@LaunchedEffect
        val point = GeoPoint(loc.latitude, loc.longitude)
        if (myMarker == null) {
            myMarker = Marker(mv).apply {
                title = "You"
                // Centered anchor because the custom icon is a round dot that should sit directly
                // over the point.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Icon is drawn once, when the marker is created, and reused for every later
                // position.
                icon = createMyLocationIcon(context)
                mv.overlays.add(this)
            }
        }
        myMarker?.position = point
        mv.invalidate()
    }

    val friendLoc = state.viewedFriendLocation
    val friendAddress = state.friendAddress
    val myLoc = state.myLocation
    val friendLocationError = state.friendLocationError
    val sharingExpired = state.sharingExpired
    // Distance in meters, or null unless both points are known; distanceBetween writes the
    // distance into results[0], and a one-element array receives only that value.
    val distance = if (friendLoc != null && myLoc != null) {
        val results = FloatArray(1)
        Location.distanceBetween(
            myLoc.latitude, myLoc.longitude,
            friendLoc.latitude, friendLoc.longitude, results
        )
        results[0]
    } else null

    // Find the sharing session end time for this friend
    val endTime = state.sharingSessions.shared_with_me
        .find { it.user_id == friendId }?.end_time

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(friendName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            mapTileScale = ((mapTileScale % 3) + 1)
                        },
                        enabled = mapTileScale < 3
                    ) {
                        Icon(Icons.Default.ZoomIn, contentDescription = "More detail")
                    }
                    IconButton(
                        onClick = {
                            mapTileScale = maxOf(mapTileScale - 1, 1)
                        },
                        enabled = mapTileScale > 1
                    ) {
                        Icon(Icons.Default.ZoomOut, contentDescription = "Less detail")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Map
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // MAPNIK is osmdroid's standard OpenStreetMap tile source.
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        // Starting zoom only; the location effects pan to the point but never
                        // change the zoom.
                        controller.setZoom(15.0)
                        // The factory runs once per view, so this assignment happens once and the
                        // effects can then find the map.
                        mapView = this
                    }
                },
                update = { mv ->
                    mv.tilesScaleFactor = mapTileScale.toFloat()
                    mv.invalidate()
                },
                modifier = Modifier.fillMaxSize()
            )

            // No location yet: sharing expired
            if (friendLoc == null && sharingExpired) {
                // Overlay cases are checked in order: expired, then error, then waiting. If
                // sharing has expired and fetching also failed, only the expired card is shown.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                Icons.Default.Error,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(32.dp)
                            )
                            Text(
                                "Sharing has expired.",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }

            // No location yet: error while fetching
            else if (friendLoc == null && friendLocationError) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                Icons.Default.Error,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(32.dp)
                            )
                            Text(
                                "Error fetching location.",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Asks the view model to fetch the location again for the same friend.
                            TextButton(onClick = { viewModel.retryFriendLocation(friendId, friendName) }) {
                                Text("Retry")
                            }
                        }
                    }
                }
            }

            // No location yet: waiting for update
            else if (friendLoc == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Text(
                                "Waiting for $friendName's location…",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }

            // Location available: show locally, overlay errors if present
            else {
                // Once a location exists, it stays on screen and any problem appears as a banner
                // above the card; here too an expired session takes precedence over a fetch error.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Error banner: sharing expired
                    if (sharingExpired) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                        ) {
                            Text(
                                "Sharing has expired.",
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onErrorContainer
                            )
                        }
                    } else if (friendLocationError) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "Error fetching location.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.weight(1f)
                                )
                                TextButton(onClick = { viewModel.retryFriendLocation(friendId, friendName) }) {
                                    Text("Retry", color = MaterialTheme.colorScheme.onErrorContainer)
                                }
                            }
                        }
                    }

                    // Info overlay card
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // Landscape uses smaller type, so the card takes less of the reduced
                            // screen height.
                            val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
                            Text(
                                text = friendName,
                                style = if (isLandscape) MaterialTheme.typography.labelMedium
                                    else MaterialTheme.typography.titleMedium
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            if (distance != null) {
                                Text(
                                    text = "Distance: ${formatDistance(distance)}",
                                    style = if (isLandscape) MaterialTheme.typography.bodySmall
                                        else MaterialTheme.typography.bodyMedium
                                )
                            }
                            // Altitude is optional; toInt truncates toward zero, so 123.9 shows as
                            // 123 m.
                            val alt = friendLoc.altitude
                            Text(
                                text = "lat ${"%.5f".format(friendLoc.latitude)}  lon ${"%.5f".format(friendLoc.longitude)}" +
                                    if (alt != null) "  alt ${alt.toInt()} m" else "",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // A null or blank address adds no line.
                            if (!friendAddress.isNullOrBlank()) {
                                Text(
                                    text = friendAddress,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Absolute time comes from the API timestamp; the relative part uses
                            // nowMs, so it advances every second even without a new location.
                            Text(
                                text = "Updated: ${formatLocalDateTime(friendLoc.updated_at)}" +
                                    "  (${formatTimeAgo(friendLoc.updated_at, nowMs)})",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // formatRemaining reads the system clock itself rather than nowMs, and
                            // shows an empty line if endTime cannot be parsed.
                            if (endTime != null) {
                                Text(
                                    text = formatRemaining(endTime),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Spacer(modifier = Modifier.height(6.dp))
                            // Five decimals for the copied text; String.format uses the default
                            // locale, so some locales produce a comma as the decimal separator.
                            val latStr = "%.5f".format(friendLoc.latitude)
                            val lonStr = "%.5f".format(friendLoc.longitude)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(1.dp)
                            ) {
                                IconButton(
                                    onClick = { openInMaps(context, friendLoc.latitude, friendLoc.longitude) },
                                    modifier = Modifier.weight(1f)
                                ) { Icon(Icons.Default.Map, contentDescription = "Open in Maps", modifier = Modifier.size(20.dp)) }
                                // Copies the pair as "lat, lon" using the strings formatted above.
                                IconButton(
                                    onClick = { context.copyToClipboard("Location", "$latStr, $lonStr") },
                                    modifier = Modifier.weight(1f)
                                ) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy", modifier = Modifier.size(20.dp)) }
                                // The share text is built from the values captured in this
                                // composition, including the current distance.
                                IconButton(
                                    onClick = { shareLocation(context, friendLoc, friendName, friendAddress, distance) },
                                    modifier = Modifier.weight(1f)
                                ) { Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(20.dp)) }
                            }
                        }
                    }
                }
            }
        }
    }
}


/**
 * Returns an empty string for a missing location. Otherwise it builds name, six-decimal
 * coordinates, a Google Maps query URL, then the address if non-null, the distance if known, and
 * the local update time as the last line with no trailing newline.
 */
private fun buildShareText(friendLoc: LocationData?, friendName: String, friendAddress: String?, distance: Float?): String {
    if (friendLoc == null) return ""
    val mapsUrl = "https://maps.google.com/?q=${friendLoc.latitude},${friendLoc.longitude}"
    return buildString {
        appendLine("$friendName's location:")
        appendLine("%.6f, %.6f".format(friendLoc.latitude, friendLoc.longitude))
        appendLine(mapsUrl)
        if (friendAddress != null) appendLine(friendAddress)
        if (distance != null) appendLine("Distance: ${formatDistance(distance)}")
        append("Updated: ${formatLocalDateTime(friendLoc.updated_at)}")
    }
}

private fun openInMaps(context: Context, lat: Double, lon: Double) {
    // The q parameter asks the maps app to drop a pin at the point, not just center on it. With
    // no installed app that handles geo: URIs, a toast says so.
    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No maps app installed", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sends the text as a plain ACTION_SEND through the system chooser, which is given no title.
 */
private fun shareLocation(context: Context, friendLoc: LocationData?, friendName: String, friendAddress: String?, distance: Float?) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, buildShareText(friendLoc, friendName, friendAddress, distance))
    }
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Draws the user's own marker as a white disc with a blue dot, 24dp across. For example, at
 * density 2.75 it is 66 px, with an outer radius of 33 and an inner radius of 33 × 0.7 = 23.1.
 */
private fun createMyLocationIcon(context: Context): BitmapDrawable {
    val sizeDp = 24
    // Converts dp to pixels by truncation, so the bitmap size follows the screen density.
    val sizePx = (sizeDp * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Outer ring (white)
    val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, outerPaint)

    // Inner dot (blue)
    val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2196F3")
    }
    // Inner radius is 70% of the outer radius, leaving a white ring around the dot.
    val innerSize = sizePx / 2f * 0.7f
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, innerSize, innerPaint)

    return BitmapDrawable(context.resources, bitmap)
}

/**
 * Below 1000 m shows whole meters, otherwise kilometers with one decimal; 1500 becomes "1.5 km".
 * Rounding happens after the check, so 999.6 prints as "1000 m".
 */
fun formatDistance(meters: Float): String {
    return if (meters < 1000) {
        "%.0f m".format(meters)
    } else {
        "%.1f km".format(meters / 1000)
    }
}

/**
 * Instant.parse needs a zone designator, so a missing trailing Z is added and the value is read as
 * UTC. A string carrying another offset, such as +02:00, then fails to parse. On failure, the
 * first 16 characters are shown with T replaced by a space, which matches the formatter's layout
 * for ISO input.
 */
fun formatLocalDateTime(isoUtc: String): String =
    try {
        val normalized = if (isoUtc.endsWith("Z")) isoUtc else "${isoUtc}Z"
        java.time.Instant.parse(normalized)
            .atZone(java.time.ZoneId.systemDefault())
            .format(localDateTimeFmt)
    } catch (e: Exception) { isoUtc.take(16).replace('T', ' ') }

/**
 * Whole hours and minutes left until the end time, with seconds truncated. 5400 s gives "1h 30m
 * remaining", and 59 s gives "0m remaining". Zero or less gives "expired", and unparseable input
 * gives an empty string.
 */
fun formatRemaining(isoUtc: String): String =
    try {
        val normalized = if (isoUtc.endsWith("Z")) isoUtc else "${isoUtc}Z"
        val endSecs = java.time.Instant.parse(normalized).epochSecond
        val remaining = endSecs - java.time.Instant.now().epochSecond
        if (remaining <= 0) "expired"
        else {
            val h = remaining / 3600; val m = (remaining % 3600) / 60
            if (h > 0) "${h}h ${m}m remaining" else "${m}m remaining"
        }
    } catch (e: Exception) { "" }

/**
 * Integer division floors each unit: 125 s gives "2m ago" and 7200 s gives "2h ago". A timestamp
 * ahead of nowMs yields a negative difference, which falls into "just now". Unparseable input
 * gives an empty string.
 */
fun formatTimeAgo(isoUtc: String, nowMs: Long): String =
    try {
        val normalized = if (isoUtc.endsWith("Z")) isoUtc else "${isoUtc}Z"
        val diffSec = (nowMs - java.time.Instant.parse(normalized).toEpochMilli()) / 1000
        when {
            diffSec < 5 -> "just now"
            diffSec < 60 -> "${diffSec}s ago"
            diffSec < 3600 -> "${diffSec / 60}m ago"
            else -> "${diffSec / 3600}h ago"
        }
    } catch (e: Exception) { "" }
