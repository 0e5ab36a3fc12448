/*
 * Test helpers run a local backend server and set up the host before each test. They drive the
 * server's API directly to make users and friendships. They also push Robolectric's paused main
 * looper so answers from network threads reach the UI. API calls go through ApiClient's cache, so
 * tests share the app's service and client for the same URL.
 */
package net.welvito.locationsharer

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.ApiService
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.api.RegisterRequest
import net.welvito.locationsharer.api.SendFriendRequestBody
import net.welvito.locationsharer.stub.BackendServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in on a loopback port and points the app's server setting at it. */
fun startBackend(): BackendServer = BackendServer().start().also {
    System.setProperty("locationsharer.server", it.url)
}

/**
 * The host's part before the app starts: the backend stand-in on loopback, the server setting
 * pointed at it, and the permissions granted as the user would.
 */
class HostRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = startBackend()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The default ViewModel factory keeps the Application it was first made with in a static;
        // each Robolectric test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Granted up front, so requestMissingPermissions finds nothing missing and raises no
        // prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    override fun after() = server.stop()
}

/**
 * The app's own cached service, so its 401 interceptor also sees these test calls.
 */
val BackendServer.api: ApiService get() = ApiClient.getService(url)

/** The server-side steps of a user: an account made through the API, logged in; gives its Authorization. */
fun BackendServer.account(name: String, password: String = "secret1"): String = runBlocking {
    // runBlocking runs the suspending calls on the test thread. register's result is ignored, and
    // the login token gets the Bearer prefix the app sends.
    api.register(RegisterRequest(name, "$name@example.com", password))
    "Bearer " + api.login(LoginRequest(name, password)).access_token
}

fun BackendServer.idOf(auth: String): Int = runBlocking { api.getMe(auth).id }

/** a asks bName (whose Authorization is b) to be friends, and b accepts. */
fun BackendServer.befriend(a: String, b: String, bName: String) = runBlocking {
    api.sendFriendRequest(a, SendFriendRequestBody(bName))
    // Takes the last entry of b's requests as the one just sent; an empty list makes last() throw.
    api.acceptFriendRequest(b, api.getFriendRequests(b).last().id)
}

/** Runs the paused main looper until the condition holds (network answers come from other threads). */
fun awaitMain(condition: () -> Boolean) {
    // A 10 s wall-clock limit; once it passes, check throws IllegalStateException with "timed
    // out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets the network threads make progress between looper runs.
        Thread.sleep(10)
    }
}

/** Waits for the condition, running the paused main looper, where network answers are handed on. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    // waitUntil polls this block for up to 10 s, and idling the looper on each poll delivers
    // answers posted to it.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/**
 * Passes once at least one node shows the text, or contains it when substring is true.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Logs in on the login screen as the user does and waits for Home. */
fun ComposeTestRule.logIn(name: String, password: String = "secret1") {
    onNodeWithText("Username").performTextInput(name)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
    // Home's heading names the user: for the name ann it waits for "ann's Friends".
    waitForText("$name's Friends")
}

/** A GPS fix, as the device's location service gives it to the app. */
fun simulateFix(latitude: Double, longitude: Double) {
    val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
    // Robolectric's location manager hands the fix to its registered listeners.
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        // Setting an altitude marks the fix as having one, and the time is now so the fix reads as
        // current.
        it.altitude = 520.0
        it.time = System.currentTimeMillis()
    })
}
