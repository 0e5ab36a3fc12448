package net.welvito.locationsharer

import android.os.Looper
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.api.RegisterRequest
import net.welvito.locationsharer.stub.BackendServer
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in on a loopback port and points the app's server setting at it. */
fun startBackend(): BackendServer = BackendServer().start().also {
    System.setProperty("locationsharer.server", it.url)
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
