/*
 * Tests the view model and ApiClient directly against a local HTTP server. The server answers
 * every request, whatever its path or method, with the next queued status and body. Each test
 * queues exactly the replies its calls will receive, in call order, then calls the view model or
 * client and waits with awaitMain for the state to change. The request counter shows how many
 * calls were really made. The server's address is put into a system property when the test
 * instance is constructed, and the lazily created view model only comes into being after that.
 */
package net.welvito.locationsharer

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.session.SessionManager
import net.welvito.locationsharer.ui.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on, each against a server that gives the answers the case needs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Answers are served strictly in queue order, so a test must queue one for each request it
     * expects.
     */
    private val answers = ArrayDeque<Pair<Int, String>>()
    /**
     * Incremented under the same lock, before an answer is taken, so every request that reached
     * the handler is counted.
     */
    private var requests = 0
    /**
     * Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = synchronized(answers) { requests++; answers.removeFirst() }
            // The length sent is the character count, which equals the byte count only for the
            // ASCII bodies queued here.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    /**
     * Read back from the bound address, because port 0 was requested.
     */
    private val url = "http://127.0.0.1:${server.address.port}".also { System.setProperty("locationsharer.server", it) }

    private fun answer(vararg next: Pair<Int, String>) = synchronized(answers) { answers.addAll(next) }

    private val viewModel by lazy { MainViewModel(ApplicationProvider.getApplicationContext<Application>()) }
    private val state get() = viewModel.state.value

    @After
    fun stop() = server.stop(0)

    @Test
    fun apiErrorsShowTheServersWordsOrTheHttpStatus() {
        // The 422 message loses its Value error prefix. The 500 body has no message, so the HTTP
        // status is shown instead.
        answer(422 to """{"detail":[{"msg":"Value error, password too short"}]}""", 500 to """{"error":"x"}""")
        viewModel.register("a", "a@example.com", "x") {}
        awaitMain { !state.isLoading }
        assertEquals("password too short", state.error)
        viewModel.register("a", "a@example.com", "x") {}
        awaitMain { !state.isLoading }
        assertTrue(state.error!!.startsWith("HTTP 500"))
    }

    @Test
    fun refreshesWithoutViewTimesKeepTheLastKnownOnes() {
        fun sharing(end: String, seen: String?) =
            """{"sharing_with":[{"id":1,"user_id":2,"username":"bob","end_time":"$end","last_viewed_at":${seen?.let { "\"$it\"" }}}],"shared_with_me":[]}"""
        fun tokens(end: String, seen: String?) =
            """[{"token":"t","url":"u","created_at":"c","expires_at":"$end","last_viewed_at":${seen?.let { "\"$it\"" }},"view_count":1}]"""
        val seen = "2026-01-01T10:00:00Z"
        // Each refresh asks for the sessions and then the tokens, which is the order of the four
        // answers. The second pair drops the view times and moves the end to e2.
        answer(200 to sharing("e1", seen), 200 to tokens("e1", seen), 200 to sharing("e2", null), 200 to tokens("e2", null))
        viewModel.refreshSharing()
        awaitMain { state.shareTokens.isNotEmpty() }
        viewModel.refreshSharing()
        // Waiting for e2 makes sure the second refresh has been applied before the view times are
        // compared.
        awaitMain { state.shareTokens[0].expires_at == "e2" }
        assertEquals(seen, state.sharingSessions.sharing_with[0].last_viewed_at)
        assertEquals(seen, state.shareTokens[0].last_viewed_at)
    }

    @Test
    fun friendPollStopsForGoodOn403Or404ButNotOnOtherErrors() {
        val location = """{"latitude":48.1,"longitude":11.6,"updated_at":"2026-01-01T10:00:00Z"}"""
        answer(403 to "{}", 404 to "{}", 500 to "{}", 200 to location)
        viewModel.startWatchingFriendLocation(2, "bob")
        // A 403 marks the share expired and ends polling: 20 s of idling brings no second request.
        awaitMain { state.sharingExpired }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(1, requests)

        viewModel.startWatchingFriendLocation(2, "bob")
        // A 404 does the same, and it is the second request in total.
        awaitMain { state.sharingExpired }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(2, requests)

        // The 500 only sets the error flag and polling continues. Within 6 s the next answer, the
        // 200, shows the location and clears both flags.
        viewModel.retryFriendLocation(2, "bob")
        awaitMain { state.friendLocationError }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        awaitMain { state.viewedFriendLocation != null }
        assertFalse(state.friendLocationError)
        assertFalse(state.sharingExpired)
    }

    @Test
    fun aBurstOfRejectedCallsResetsOnceAndKeepsTheName() {
        answer(401 to "{}", 401 to "{}")
        // The session is saved before the lazy view model is first touched inside awaitMain, so
        // the model starts with this session.
        SessionManager(ApplicationProvider.getApplicationContext()).save(url, "t", 1, "alice")
        awaitMain { state.sessionExpired }
        // A second call in the same burst also gets 401. The wait runs until 500 ms after it, so
        // any second reset has time to happen before the name is checked.
        viewModel.refreshShareTokens()
        val end = System.currentTimeMillis() + 500
        awaitMain { requests == 2 && System.currentTimeMillis() > end }
        assertEquals("alice", state.savedUsername)
    }

    @Test
    fun onlyA401ToARequestWithAuthorizationReportsUnauthorized() {
        var reports = 0
        // onUnauthorized is a shared hook on ApiClient, replaced here to count the reports.
        ApiClient.onUnauthorized = { reports++ }
        val api = ApiClient.getService(url)
        // Login gets a 401 but sends no Authorization header, and the first getMe gets a 403. Only
        // the second getMe, a 401 to a bearer token, may report.
        answer(401 to "{}", 403 to "{}", 401 to "{}")
        runBlocking {
            runCatching { api.login(LoginRequest("a", "b")) }
            runCatching { api.getMe("Bearer t") }
            assertEquals(0, reports)
            runCatching { api.getMe("Bearer t") }
        }
        assertEquals(1, reports)
    }
}
