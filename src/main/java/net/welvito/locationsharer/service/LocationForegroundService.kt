/*
 * Runs as a location-type foreground service that forwards fused location fixes to the server for
 * a set time. onStartCommand picks the action. start builds the notification, enters the
 * foreground, swaps in a fresh location callback and arms a stop timer on the main handler. Each
 * fix launches a post on the main-thread scope, and onDestroy undoes all of this in turn. The
 * running flag in the companion lets other code ask whether sharing is active.
 */
package net.welvito.locationsharer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.LocationUpdate

/**
 * Posts my location while sharing. START (extras SERVER_URL, TOKEN, DURATION_MINUTES) shows the
 * notification and posts each fused fix to the server; the service stops itself after the
 * duration, or on STOP.
 */
class LocationForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "location_sharing"
        /**
         * Set after the service enters the foreground and cleared in onDestroy; volatile so
         * readers on other threads see the change.
         */
        @Volatile private var running = false
        fun isRunning(): Boolean = running
    }

    /**
     * SupervisorJob keeps one failed post from cancelling the others. Cancelling the scope in
     * onDestroy drops posts still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the client is built on first use, after the service has its context.
     */
    private val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var callback: LocationCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "net.welvito.locationsharer.START" -> start(
                intent.getStringExtra("SERVER_URL") ?: return START_NOT_STICKY,
                intent.getStringExtra("TOKEN") ?: return START_NOT_STICKY,
                intent.getIntExtra("DURATION_MINUTES", 0)
            )
            "net.welvito.locationsharer.STOP" -> stopSelf()
        }
        // Not sticky: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun start(serverUrl: String, token: String, durationMinutes: Int) {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Location sharing", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Sharing your location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
        running = true

        // A new START replaces the earlier updates and end time.
        callback?.let { fusedClient.removeLocationUpdates(it) }
        // Clears the earlier stop timer; the new one armed at the end counts from now.
        handler.removeCallbacksAndMessages(null)
        val api = ApiClient.getService(serverUrl)
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                val altitude = if (loc.hasAltitude()) loc.altitude else null
                scope.launch {
                    try {
                        api.updateLocation("Bearer $token", LocationUpdate(loc.latitude, loc.longitude, altitude))
                    } catch (_: Exception) {}
                }
            }
        }
        callback = cb
        // Asks for a high-accuracy fix about every 10 s, and accepts fixes no more often than
        // every 5 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .build()
        fusedClient.requestLocationUpdates(request, cb, Looper.getMainLooper())
        // Converts minutes to milliseconds as a Long: 30 gives 1,800,000 ms.
        handler.postDelayed({ stopSelf() }, durationMinutes * 60_000L)
    }

    override fun onDestroy() {
        callback?.let { fusedClient.removeLocationUpdates(it) }
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        running = false
        super.onDestroy()
    }
}
