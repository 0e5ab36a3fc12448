/*
 * Shows a friend's location, fetched from the server by share token, on an osmdroid map, together
 * with the device's own position and the distance between the two. A polling loop writes each
 * server response into state, and a fused-location callback writes the device position into state.
 * Two keyed effects react to these changes: each creates its marker once and then moves it on the
 * MapView that the AndroidView factory stores. Both marker effects return early until that factory
 * has run. Touching the map turns auto-centering off, and the toolbar button toggles it.
 */
package net.welvito.locationsharer.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import kotlinx.coroutines.delay
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.SharedLocationResponse
import net.welvito.locationsharer.ui.viewmodel.MainViewModel
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendShareScreen(token: String) {
    val context = LocalContext.current
    val baseUrl = MainViewModel.SERVER_URL
    // Remembered so that recompositions reuse one service instance instead of building a new
    // client each time.
    val api = remember { ApiClient.getService(baseUrl) }
    // Stays null until the first successful poll, and while it is null the waiting card is shown.
    var sharedLocation by remember { mutableStateOf<SharedLocationResponse?>(null) }
    // Once set, polling ends, and nothing in this screen clears it again.
    var isExpired by remember { mutableStateOf(false) }
    var myLocation by remember { mutableStateOf<GeoPoint?>(null) }
    // Read by the friend-marker effect, cleared by the map's touch listener and toggled by the
    // toolbar button.
    val autoCenter = remember { mutableStateOf(true) }
    // Filled in by the AndroidView factory; effects that run before then skip drawing.
    val mapView = remember { mutableStateOf<MapView?>(null) }
    // Created on the first location received, so the marker is added to the overlays only once and
    // later updates only move it.
    val friendMarker = remember { mutableStateOf<Marker?>(null) }
    val myMarker = remember { mutableStateOf<Marker?>(null) }

    LaunchedEffect(Unit) {
        // osmdroid sends this value as the user agent with its tile requests.
        Configuration.getInstance().userAgentValue = context.packageName
    }

    // Checked only when the screen is first composed, so the result is fixed for this composition.
    val hasLocationPermission = remember {
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    val fusedClient = remember { LocationServices.getFusedLocationProviderClient(context) }

    DisposableEffect(Unit) {
        // Without the permission no callback is registered, so myLocation stays null and no
        // distance line appears.
        val callback: LocationCallback? = if (hasLocationPermission) {
            val cb = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    result.lastLocation?.let { myLocation = GeoPoint(it.latitude, it.longitude) }
                }
            }
            // Interval and minimum interval are both 5000 ms. Delivering on the main looper keeps
            // the state writes in the callback on the main thread.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setMinUpdateIntervalMillis(5000).build()
            fusedClient.requestLocationUpdates(request, cb, Looper.getMainLooper())
            cb
        } else null
        onDispose {
            // Unregistering when the screen leaves composition stops the location updates.
            callback?.let { fusedClient.removeLocationUpdates(it) }
        }
    }

    // Poll the shared location until the link expires or a request fails
    LaunchedEffect(token) {
        // Any exception, whether network, HTTP or parsing, ends the loop as expired. For example,
        // if the very first poll fails, the expired card replaces the waiting card at once.
        while (!isExpired) {
            try {
                sharedLocation = api.getSharedLocation(token)
            } catch (e: Exception) {
                isExpired = true
            }
            // Skipping the delay after a failure lets the loop exit immediately.
            if (!isExpired) delay(5000)
        }
    }

    // Update friend marker
    LaunchedEffect(sharedLocation) {
        val loc = sharedLocation ?: return@LaunchedEffect
        // If the map does not exist yet, this update is dropped and the next poll draws the
        // marker.
        val mv = mapView.value ?: return@LaunchedEffect
        val geoPoint = GeoPoint(loc.latitude, loc.longitude)
        if (friendMarker.value == null) {
            friendMarker.value = Marker(mv).apply {
                title = "Shared Location"
                // The bottom anchor puts the tip of the default pin on the coordinate.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                mv.overlays.add(this)
            }
        }
        friendMarker.value?.position = geoPoint
        // After the user touches the map, new positions no longer pull the view back until the
        // button re-enables centering.
        if (autoCenter.value) {
            mv.controller.animateTo(geoPoint)
        }
        // Requests a redraw so the moved marker becomes visible.
        mv.invalidate()
    }

    // Add or move my location marker when available
    LaunchedEffect(myLocation) {
        val loc = myLocation ?: return@LaunchedEffect
        val mv = mapView.value ?: return@LaunchedEffect
        if (myMarker.value == null) {
            myMarker.value = Marker(mv).apply {
                title = "You"
                // Centered, because the custom icon is a dot rather than a pin.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = createFriendShareMyLocationIcon(context)
                mv.overlays.add(this)
            }
        }
        myMarker.value?.position = loc
        mv.invalidate()
    }

    // Calculate distance
    val myLoc = myLocation
    val friendLoc = sharedLocation?.let { GeoPoint(it.latitude, it.longitude) }
    // Recomputed on every recomposition from the latest values of both states.
    val distance = if (myLoc != null && friendLoc != null) {
        val results = FloatArray(1)
        // The distance in meters is written into results[0]. For example, 1530 becomes "1.5 km"
        // below.
        Location.distanceBetween(
            myLoc.latitude, myLoc.longitude,
            friendLoc.latitude, friendLoc.longitude, results
        )
        results[0]
    } else null

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Shared Location") },
                actions = {
                    IconButton(onClick = { autoCenter.value = !autoCenter.value }) {
                        Icon(Icons.Default.LocationOn, contentDescription = "Auto Center")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        // The zoom is set once here, and the later animateTo calls keep this zoom
                        // while they pan.
                        controller.setZoom(16.0)
                        mapView.value = this
                        // Returning false leaves the touch to the map for panning and zooming. Any
                        // touch, even a tap, disables auto-centering.
                        setOnTouchListener { _, _ ->
                            autoCenter.value = false
                            false
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Expired takes priority over waiting, and the details card shows only when neither
            // applies.
            if (isExpired) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Card {
                        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("This share link has expired.", style = MaterialTheme.typography.titleMedium)
                            Text("Ask the person to send a new link.")
                        }
                    }
                }
            } else if (sharedLocation == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Card {
                        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("Waiting for location...")
                        }
                    }
                }
            } else {
                // The previous branch has already handled null, so sharedLocation is non-null
                // here.
                val loc = sharedLocation!!
                Card(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth().alpha(0.6f)
                ) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Sharing: ${loc.label}", style = MaterialTheme.typography.titleMedium)
                        // A missing expiry becomes "", which turns into "Z", fails to parse and
                        // shows an empty line.
                        Text(formatFriendShareRemaining(loc.expires_at ?: ""))
                        Spacer(modifier = Modifier.height(4.dp))
                        Row {
                            Text("${loc.latitude}", modifier = Modifier.padding(end = 16.dp))
                            Text("${loc.longitude}")
                        }
                        if (distance != null) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text("Distance: ${formatFriendShareDistance(distance)}")
                        }
                    }
                }
            }
        }
    }
}

private fun createFriendShareMyLocationIcon(context: Context): BitmapDrawable {
    // 24 dp in pixels. At density 2.75 this gives 66 px.
    val size = (24 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    // A white disc at full radius with a blue disc at 70% drawn over it leaves a white ring. At 66
    // px that is radius 33 outside and 23.1 inside.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = Color.parseColor("#2196F3")
    canvas.drawCircle(size / 2f, size / 2f, size / 2f * 0.7f, paint)
    return BitmapDrawable(context.resources, bitmap)
}

private fun formatFriendShareDistance(meters: Float): String {
    // Under a kilometre the value is shown in whole meters, for example 842.3 gives "842 m".
    // Otherwise it is kilometres with one decimal, for example 1530 gives "1.5 km". String.format
    // uses the default locale, so the decimal separator can vary.
    return if (meters < 1000) {
        "%.0f m".format(meters)
    } else {
        "%.1f km".format(meters / 1000)
    }
}

private fun formatFriendShareRemaining(isoUtc: String): String {
    return try {
        // A "Z" is appended when missing, so a timestamp without a zone is read as UTC.
        val instant = Instant.parse(isoUtc.let { if (it.endsWith("Z")) it else "${it}Z" })
        val now = Instant.now()
        // For example, 5430 s gives h = 1 and m = 30, so "1h 30m remaining". 59 s gives "0m
        // remaining".
        val diff = instant.epochSecond - now.epochSecond
        if (diff <= 0) "expired"
        else {
            val h = diff / 3600
            val m = (diff % 3600) / 60
            if (h > 0) "${h}h ${m}m remaining" else "${m}m remaining"
        }
    } catch (e: Exception) { "" }
}
