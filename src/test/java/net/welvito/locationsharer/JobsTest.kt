/*
 * Drives MainActivity through the Compose test API as a user would, one test per job, and checks
 * each outcome both on screen and through the server's API. The host rule provides the server,
 * whose account, befriend, setRole and api calls set up the data before the UI is touched. Each
 * test that needs a session then logs in through the UI. Timed behavior is driven by advancing the
 * Compose main clock or idling the Robolectric main looper. Started services are read back as
 * intents from the shadow application and, where their behavior matters, built and run by
 * Robolectric's service controller.
 */
package net.welvito.locationsharer

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.GenerateShareRequest
import net.welvito.locationsharer.api.LocationUpdate
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.api.SendFriendRequestBody
import net.welvito.locationsharer.api.StartSharingBody
import net.welvito.locationsharer.service.LocationForegroundService
import net.welvito.locationsharer.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of ../shared/JOBS.md, run on MainActivity as the user runs them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Order 0 makes this the outer rule, so the host is up before the compose rule launches
     * MainActivity and wraps the activity's whole lifetime.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the server is reached through the host only while a test runs and never at
     * construction.
     */
    private val server get() = host.server
    /**
     * A getter rather than an initializer, because the activity exists only once the compose rule
     * has launched it, which happens after this class is constructed.
     */
    private val app get() = compose.activity.application

    /**
     * Waits until no semantics node carries exactly this text, for removals that finish only after
     * a server round trip.
     */
    private fun gone(text: String) = compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Friends alice and bob share with each other, alice for 60 minutes and bob for 30; gives their tokens. */
    private fun aliceAndBobShareBothWays(): Pair<String, String> {
        val alice = server.account("alice")
        val bob = server.account("bob")
        server.befriend(alice, bob, "bob")
        // Both sessions are created straight through the API, each with the sharer's own value as
        // its credential, so they exist before any screen loads. idOf gives the id that
        // StartSharingBody expects for the other user.
        runBlocking {
            server.api.startSharing(alice, StartSharingBody(server.idOf(bob), 60))
            server.api.startSharing(bob, StartSharingBody(server.idOf(alice), 30))
        }
        return alice to bob
    }

    /**
     * Only the account is created. The Register text proves the login screen comes first, before
     * logIn runs.
     */
    @Test
    fun startShowsLoginThenHomeAndEachActionReturnsToHome() {
        host.server.account("alice")
        compose.onNodeWithText("Register").assertExists()
        compose.logIn("alice")
        compose.onNodeWithContentDescription("My location sharing").performClick()
        compose.onNodeWithText("Create share link").assertExists()
        // Leaving through the system back dispatcher and leaving through the Back button must both
        // land on the friends list titled with the user's name.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("alice's Friends").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Change password").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("alice's Friends").assertExists()
    }

    @Test
    fun job01_registerMakesAnAccount() {
        compose.onNodeWithText("Register").performClick()
        compose.onNodeWithText("Username").performTextInput("alice")
        compose.onNodeWithText("Email").performTextInput("alice@example.com")
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Create account").performClick()
        compose.waitForText("Your account was created. You can now log in.")
        // There is no assertion here: the test passes only if the API login with the new
        // credentials completes without throwing.
        runBlocking { server.api.login(LoginRequest("alice", "secret1")) }
    }

    @Test
    fun job02_loginShowsTheServersErrorThenHome() {
        server.account("alice")
        compose.onNodeWithText("Username").performTextInput("alice")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Log in").performClick()
        // The message comes from the server's reply to the wrong password. Replacing the field
        // text, rather than appending to it, makes the second attempt send only the right
        // password.
        compose.waitForText("Incorrect username or password")
        compose.onNodeWithText("Password").performTextReplacement("secret1")
        compose.onNodeWithText("Log in").performClick()
        compose.waitForText("alice's Friends")
    }

    @Test
    fun job04_logoutReturnsToLogin() {
        server.account("alice")
        compose.logIn("alice")
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.onNodeWithText("Log in").assertExists()
        // A fresh SessionManager on the application checks that logout cleared the logged-in
        // state, not just the screen.
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test
    fun job06_friendsRequestsAndAdminBadge() {
        val alice = server.account("alice")
        // bob becomes a friend while carol only sends a request, so both list sections get an
        // entry. The admin role is set before login, so the screen loads with it.
        server.befriend(alice, server.account("bob"), "bob")
        runBlocking { server.api.sendFriendRequest(server.account("carol"), SendFriendRequestBody("alice")) }
        server.setRole("alice", "admin")
        compose.logIn("alice")
        compose.waitForText("Pending Requests")
        compose.onNodeWithText("Friend").assertExists()
        compose.onNodeWithText("Wants to be friends").assertExists()
        // The single-letter text A is the admin badge.
        compose.onNodeWithText("A").assertExists()
    }

    @Test
    fun job07_sendFriendRequestWithItsErrorShownForAWhile() {
        server.account("alice")
        val bob = server.account("bob")
        compose.logIn("alice")
        compose.onNodeWithText("Add Friend").performClick()
        // With the username field still empty, the send button is disabled.
        compose.onNodeWithText("Send Request").assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextInput("nobody")
        compose.onNodeWithText("Send Request").performClick()
        // An unknown username makes the server answer 404, which is shown as text containing HTTP
        // 404.
        compose.waitForText("HTTP 404", substring = true)
        // Advancing the Compose clock by 1 s and then 4 s more shows that the message is still up
        // after 1 s and gone by 5 s.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("HTTP 404", substring = true).assertExists()
        compose.mainClock.advanceTimeBy(4_000)
        compose.onNodeWithText("HTTP 404", substring = true).assertDoesNotExist()

        compose.onNodeWithText("Add Friend").performClick()
        compose.onNodeWithText("Username").performTextInput("bob")
        compose.onNodeWithText("Send Request").performClick()
        // Success is checked on the server: bob's incoming requests must include one sent by
        // alice.
        compose.await { runBlocking { server.api.getFriendRequests(bob) }.any { it.sender_username == "alice" } }
    }

    @Test
    fun job08_acceptAndDeclineRequests() {
        server.account("alice")
        val bob = server.account("bob")
        runBlocking {
            server.api.sendFriendRequest(bob, SendFriendRequestBody("alice"))
            server.api.sendFriendRequest(server.account("carol"), SendFriendRequestBody("alice"))
        }
        compose.logIn("alice")
        compose.waitForText("Pending Requests")
        // Index 0 is assumed to be bob's request, the first one sent. The check on bob's friend
        // list at the end confirms that order.
        compose.onAllNodesWithContentDescription("Accept")[0].performClick()
        compose.waitForText("Friend")
        // Once one request is accepted only one Decline button remains, so the single-node lookup
        // finds exactly one.
        compose.onNodeWithContentDescription("Decline").performClick()
        gone("carol")
        // A single friendship, with status accepted, shows that the accept went to bob and that
        // declining carol added nothing.
        assertEquals(listOf("accepted"), runBlocking { server.api.getFriends(bob) }.map { it.status })
    }

    @Test
    fun job09_shareMyLocationWithAFriendButNotFor0Minutes() {
        val alice = server.account("alice")
        val bob = server.account("bob")
        server.befriend(alice, bob, "bob")
        compose.logIn("alice")
        compose.waitForText("Share Location")
        compose.onNodeWithText("Share Location").performClick()
        compose.onNodeWithText("Custom").performClick()
        // Replacing the hour field with 00 leaves a custom duration of zero.
        compose.onNodeWithContentDescription("for hour").performTextReplacement("00")
        compose.onNodeWithText("Confirm").performClick()
        // The dialog still reads 0 minutes after Confirm, so the zero duration was not accepted.
        compose.onNodeWithText("Sharing for: 0 minutes").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("1 hour").performClick()
        // peekNextStartedService leaves the intent queued, so nextStartedService below still
        // returns this same start.
        compose.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals("alice", runBlocking { server.api.getSharingSessions(bob) }.shared_with_me.single().username)
        val started = shadowOf(app).nextStartedService
        assertEquals("net.welvito.locationsharer.START", started.action)
        // The default of 0 makes a missing extra fail the check. The 1 hour choice must arrive as
        // 60 minutes.
        assertEquals(60, started.getIntExtra("DURATION_MINUTES", 0))
    }

    @Test
    fun job10_servicePostsFixesUntilItsTimeOrStop() {
        val alice = server.account("alice")
        compose.logIn("alice")
        compose.onNodeWithContentDescription("My location sharing").performClick()
        compose.onNodeWithText("Create share link").performClick()
        compose.onNodeWithText("15 minutes").performClick()
        compose.waitForText("Share Link (0 views)")
        // Creating the link also starts the location service. nextStartedService removes that
        // intent from the queue, so the next one read, further down, is the intent sent by Stop.
        val start = shadowOf(app).nextStartedService
        val token = runBlocking { server.api.getShareTokens(alice) }.single().token

        // The service is built with the captured intent and started with start id 1. The
        // controller is kept so the test can reach the instance.
        val timed = Robolectric.buildService(LocationForegroundService::class.java, start).create().startCommand(0, 1)
        simulateFix(48.1, 11.6)
        // The shared-location call is expected to fail until the service has posted a fix for the
        // link, so each try is wrapped in runCatching inside the wait.
        compose.await { runCatching { runBlocking { server.api.getSharedLocation(token) } }.isSuccess }
        // Idling the main looper through the whole 15 minutes lets the service's timed stop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue(shadowOf(timed.get()).isStoppedBySelf)
        timed.destroy()

        // A second instance tests the other exit: Stop on the Sharing tab.
        val stopped = Robolectric.buildService(LocationForegroundService::class.java, start).create().startCommand(0, 1)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Location Sharing").performClick()
        compose.waitForText("Background Tracking Active")
        compose.onNodeWithText("Stop").performClick()
        gone("Background Tracking Active")
        // Stop sends a new intent. Delivering it to the running instance with start id 2 must make
        // the service stop itself.
        stopped.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf)
        stopped.destroy()
    }

    @Test
    fun job11_sharingTabShowsSessionsBothWaysAndLinks() {
        val (alice, bob) = aliceAndBobShareBothWays()
        runBlocking {
            server.api.updateLocation(alice, LocationUpdate(48.1, 11.6, null))
            // Fetching the link's shared location once, after alice has posted a position, gives
            // the link one view and a view time.
            server.api.getSharedLocation(server.api.generateShareToken(alice, GenerateShareRequest(60)).token)
        }
        compose.logIn("alice")
        compose.onNodeWithText("Location Sharing").performClick()
        compose.waitForText("Share Link (1 views)")
        compose.onNodeWithText("With bob (you share with them)").assertExists()
        compose.onNodeWithText("bob (they share with you)").assertExists()
        // Three countdowns, one for each session and one for the link. Only one relative time
        // appears, because so far only the link has been viewed.
        assertEquals(3, compose.onAllNodesWithText(" remaining", substring = true).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("s ago", substring = true).fetchSemanticsNodes().size)

        // bob looks at alice's location; the tab's poll brings the view time.
        runBlocking { server.api.getFriendLocation(bob, server.idOf(alice)) }
        // Six seconds on the Compose clock let the tab's periodic refresh run and pick up bob's
        // view of the session.
        compose.mainClock.advanceTimeBy(6_000)
        compose.await { compose.onAllNodesWithText("s ago", substring = true).fetchSemanticsNodes().size == 2 }

        // onNodeWithText needs exactly one match, so only one entry on the tab may offer Stop.
        compose.onNodeWithText("Stop").performClick()
        gone("With bob (you share with them)")
    }

    @Test
    fun job11_12_myLocationSharingScreenStopsAndViewsSessions() {
        val (alice, bob) = aliceAndBobShareBothWays()
        runBlocking { server.api.updateLocation(bob, LocationUpdate(48.1, 11.6, null)) }
        compose.logIn("alice")
        compose.onNodeWithContentDescription("My location sharing").performClick()
        // bob appears twice, once for each direction. viewed: never belongs to the outgoing
        // session, which nobody has opened yet.
        compose.await { compose.onAllNodesWithText("bob").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("viewed: never").assertExists()

        compose.onNodeWithText("Stop").performClick()
        // After Stop only the incoming entry still shows bob's name, and the server's sharing_with
        // list agrees.
        compose.await { compose.onAllNodesWithText("bob").fetchSemanticsNodes().size == 1 }
        assertTrue(runBlocking { server.api.getSharingSessions(alice) }.sharing_with.isEmpty())

        compose.onNodeWithText("View").performClick()
        // View opens the incoming location. Coordinates show five decimals, so 48.1 reads as
        // 48.10000.
        compose.waitForText("lat 48.10000", substring = true)
    }

    @Test
    fun job13_createShareLinksButNotFor0Minutes() {
        val alice = server.account("alice")
        compose.logIn("alice")
        compose.onNodeWithContentDescription("My location sharing").performClick()
        compose.onNodeWithText("Create share link").performClick()
        compose.onNodeWithText("Custom").performClick()
        // Choosing 0 hours disables Share, so a zero-length link cannot be created from this
        // dialog.
        compose.onNodeWithContentDescription("0 hours").performClick()
        compose.onNodeWithText("Share").assertIsNotEnabled()
        compose.onNodeWithContentDescription("2 hours").performClick()
        compose.onNodeWithText("Share").performClick()
        compose.waitForText("Share Link (0 views)")
        compose.onNodeWithText("Create share link").performClick()
        compose.onNodeWithText("1 hour").performClick()
        // Two countdowns mean both links are listed.
        compose.await { compose.onAllNodesWithText(" remaining", substring = true).fetchSemanticsNodes().size == 2 }
        // Each link's length is expires_at minus created_at, in whole minutes. The expected list
        // assumes the server returns links oldest first: 2 hours gives 120 and 1 hour gives 60.
        val minutes = runBlocking { server.api.getShareTokens(alice) }
            .map { Duration.between(Instant.parse(it.created_at), Instant.parse(it.expires_at)).toMinutes() }
        assertEquals(listOf(120L, 60L), minutes)
    }

    @Test
    fun job14_copyShareAndRevokeALink() {
        val alice = server.account("alice")
        val link = runBlocking { server.api.generateShareToken(alice, GenerateShareRequest(60)) }
        compose.logIn("alice")
        compose.onNodeWithText("Location Sharing").performClick()
        compose.waitForText("Copy Link")
        compose.onNodeWithText("Copy Link").performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Only the end of the copied text is checked, /share/ followed by the token. Its start is
        // not checked.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("/share/${link.token}"))

        compose.onNodeWithContentDescription("My location sharing").performClick()
        compose.waitForText("Share")
        // Text matching is exact by default, so Share finds the button and not Share Link or
        // Create share link.
        compose.onNodeWithText("Share").performClick()
        // Share starts a chooser. The intent wrapped in its EXTRA_INTENT must carry the server's
        // URL as EXTRA_TEXT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(link.url, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText("Revoke").performClick()
        // The empty-list message and the server's empty token list both confirm the revocation.
        compose.waitForText("No active share links.")
        assertTrue(runBlocking { server.api.getShareTokens(alice) }.isEmpty())
    }

    @Test
    fun job16_settingsChangePasswordAndEmail() {
        server.account("alice")
        compose.logIn("alice")
        compose.onNodeWithContentDescription("Settings").performClick()
        // The starting email is the one server.account gave the user.
        compose.waitForText("Email: alice@example.com")
        compose.onNodeWithText("Current password").performTextInput("secret1")
        compose.onNodeWithText("New password").performTextInput("secret2")
        compose.onNodeWithText("Change password").performClick()
        compose.waitForText("Password updated")
        compose.onNodeWithText("New email").performTextInput("not-an-email")
        compose.onNodeWithText("Change email").performClick()
        // The server's validation message is shown word for word.
        compose.waitForText("value is not a valid email address")
        compose.onNodeWithText("New email").performTextReplacement("alice@new.example")
        compose.onNodeWithText("Change email").performClick()
        compose.waitForText("Email: alice@new.example")
        // This passes only if the new password now works for an API login.
        runBlocking { server.api.login(LoginRequest("alice", "secret2")) }
    }
}
