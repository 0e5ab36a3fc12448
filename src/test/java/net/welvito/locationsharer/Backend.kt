package net.welvito.locationsharer

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.api.RegisterRequest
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
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    override fun after() = server.stop()
}

/** The server-side steps of another user: an account made through the API, logged in. */
fun BackendServer.account(name: String, password: String = "secret1"): String = runBlocking {
    val api = ApiClient.getService(url)
    api.register(RegisterRequest(name, "$name@example.com", password))
    "Bearer " + api.login(LoginRequest(name, password)).access_token
}

/** Runs the paused main looper until the condition holds (network answers come from other threads). */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until some node shows the text (network answers arrive on OkHttp's threads). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Logs in on the login screen as the user does and waits for Home. */
fun ComposeTestRule.logIn(name: String, password: String = "secret1") {
    onNodeWithText("Username").performTextInput(name)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
    waitForText("$name's Friends")
}
