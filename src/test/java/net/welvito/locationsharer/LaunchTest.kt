/*
 * Covers behavior that needs fresh launches. The compose rule here opens no activity, so each test
 * starts MainActivity through ActivityScenario. Closing a scenario with use destroys that activity
 * before the next launch. The checks can therefore pass only if the state survives in storage or
 * comes from the launch intent.
 */
package net.welvito.locationsharer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.GenerateShareRequest
import net.welvito.locationsharer.api.LocationUpdate
import net.welvito.locationsharer.api.SendFriendRequestBody
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun job03_staysLoggedInAcrossRestarts() {
        host.server.account("alice")
        val bob = host.server.account("bob")
        runBlocking { host.server.api.sendFriendRequest(bob, SendFriendRequestBody("alice")) }
        // logIn runs inside the first launch. The second launch must open straight on the friends
        // list, with the pending request loaded, without a new login.
        ActivityScenario.launch(MainActivity::class.java).use { compose.logIn("alice") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("alice's Friends")
            compose.waitForText("Pending Requests")
        }
    }

    @Test
    fun job05_rejectedTokenResetsToLoginNamingTheUser() {
        host.server.account("alice")
        ActivityScenario.launch(MainActivity::class.java).use { compose.logIn("alice") }
        // Revoking the tokens on the server between launches makes the stored token fail on the
        // next start.
        host.server.revokeTokens("alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("The session of alice has expired. Please log in again.")
            // The username still appears on screen after the reset.
            compose.onNodeWithText("alice").assertExists()
        }
    }

    @Test
    fun job15_shareLinkShowsTheSharedLocationUntilRevoked() {
        val alice = host.server.account("alice")
        val api = host.server.api
        val link = runBlocking {
            api.updateLocation(alice, LocationUpdate(48.1, 11.6, null))
            api.generateShareToken(alice, GenerateShareRequest(90))
        }
        // A VIEW intent whose path is /share/ plus the token opens the shared location for any
        // host, with no login.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://any.host/share/${link.token}")))
        compose.waitForText("Sharing: alice")
        compose.waitForText(" remaining", substring = true)
        simulateFix(48.11, 11.6)
        // 0.01 degrees of latitude is about 1.11 km, which is shown with one decimal as 1.1 km.
        compose.waitForText("Distance: 1.1 km")
        runBlocking { api.revokeShareToken(alice, link.token) }
        // Advancing 6 s lets the screen's refresh see that the link was revoked.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForText("This share link has expired.")
    }
}
