package net.welvito.locationsharer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.GenerateShareRequest
import net.welvito.locationsharer.api.LocationUpdate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun shareLinkShowsTheSharedLocationUntilRevoked() {
        val alice = host.server.account("alice")
        val api = ApiClient.getService(host.server.url)
        val link = runBlocking {
            api.updateLocation(alice, LocationUpdate(48.1, 11.6, null))
            api.generateShareToken(alice, GenerateShareRequest(90))
        }
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://any.host/share/${link.token}")))
        compose.waitForText("Sharing: alice")
        compose.waitForText("1h 29m remaining")
        runBlocking { api.revokeShareToken(alice, link.token) }
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForText("This share link has expired.")
    }
}
