/*
 * Checks the friend-location screen, whose address text comes from Geocoder. Geocoder is replaced
 * here through Robolectric by a shadow that answers every lookup with one street. openBobsLocation
 * sets up a friendship, a sharing session and one position through the API, then navigates to the
 * map. The tests then drive the distance, the map actions, the detail zoom and expiry. They also
 * check that geocoding the user's own fixes never overwrites the friend's address.
 */
package net.welvito.locationsharer

import android.content.ClipboardManager
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.welvito.locationsharer.api.LocationUpdate
import net.welvito.locationsharer.api.StartSharingBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MapTest.StreetGeocoder::class])
class MapTest {
    /** The host's geocoder: every place is on the one street that the test names. */
    @Implements(Geocoder::class)
    class StreetGeocoder {
        companion object {
            /**
             * Volatile, so a change made on the test thread is seen by whichever thread calls the
             * geocoder. It is reset in openBobsLocation because the companion value outlives a
             * single test.
             */
            @Volatile var street = "1 Friend Street"
        }

        /**
         * Ignores the coordinates and maxResults and always returns one address whose first line
         * is the current street.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, street) })
    }

    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set by openBobsLocation, which every test calls first.
     */
    private lateinit var bob: String
    private var aliceId = 0

    /** bob shares his location with alice, who opens it from the Sharing tab. */
    private fun openBobsLocation() {
        StreetGeocoder.street = "1 Friend Street"
        val server = host.server
        val alice = server.account("alice")
        bob = server.account("bob")
        aliceId = server.idOf(alice)
        server.befriend(alice, bob, "bob")
        runBlocking {
            server.api.startSharing(bob, StartSharingBody(aliceId, 60))
            // An altitude of 520.7 is expected on screen as alt 520 m, so it is truncated, not
            // rounded.
            server.api.updateLocation(bob, LocationUpdate(48.1, 11.6, 520.7))
        }
        compose.logIn("alice")
        compose.onNodeWithText("Location Sharing").performClick()
        compose.waitForText("View Location")
        compose.onNodeWithText("View Location").performClick()
        compose.waitForText("lat 48.10000  lon 11.60000  alt 520 m")
    }

    @Test
    fun job12_friendsLocationWithDistanceActionsAndExpiry() {
        openBobsLocation()
        compose.onNodeWithText("1 Friend Street").assertExists()
        compose.onNodeWithText(" remaining", substring = true).assertExists()
        compose.onNodeWithText("Updated:", substring = true).assertExists()
        // A fix 0.01 degrees further north is about 1.11 km away, which is shown as 1.1 km.
        simulateFix(48.11, 11.6)
        compose.waitForText("Distance: 1.1 km")

        compose.onNodeWithContentDescription("Open in Maps").performClick()
        // The intent carries a geo URI with the friend's position as both the location and the
        // query.
        assertEquals("geo:48.1,11.6?q=48.1,11.6", shadowOf(compose.activity).nextStartedActivity.dataString)
        // With checkActivities(true), startActivity throws when no activity handles the intent.
        // The second tap therefore takes the no-maps path and shows a toast.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithContentDescription("Open in Maps").performClick()
        assertEquals("No maps app installed", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("Copy").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("48.10000, 11.60000", clipboard.primaryClip!!.getItemAt(0).text)
        // More detail doubles the tiles scale factor and Less detail sets it back to 1. runOnIdle
        // reads the value after the click has been applied.
        compose.onNodeWithContentDescription("More detail").performClick()
        val map = compose.activity.window.decorView.mapView()!!
        compose.runOnIdle { assertEquals(2f, map.tilesScaleFactor) }
        compose.onNodeWithContentDescription("Less detail").performClick()
        compose.runOnIdle { assertEquals(1f, map.tilesScaleFactor) }

        runBlocking { host.server.api.stopSharing(bob) }
        // Idling the main looper for 6 s lets the position poll run and find the stopped session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitForText("Sharing has expired.")
    }

    @Test
    fun myOwnFixesLeaveTheFriendsAddress() {
        openBobsLocation()
        compose.waitForText("1 Friend Street")
        // From here on, every lookup returns 9 My Road, including lookups for the user's own
        // fixes.
        StreetGeocoder.street = "9 My Road"
        simulateFix(48.11, 11.6)
        compose.waitForText("Distance: 1.1 km")
        // This wait is expected to time out, and runCatching swallows that. It only gives any
        // own-fix lookup time to land before the checks below.
        runCatching { compose.await { compose.onAllNodesWithText("9 My Road").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("1 Friend Street").assertExists()
        assertTrue(compose.onAllNodesWithText("9 My Road").fetchSemanticsNodes().isEmpty())
    }

}

/**
 * Searches the view tree depth first for the first MapView, and returns null when there is none.
 */
private fun View.mapView(): MapView? =
    this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }
