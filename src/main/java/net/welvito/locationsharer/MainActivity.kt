/*
 * Hosts every screen in one activity and picks which to draw from three inputs: a share token read
 * once from the launch intent, the view model's login state, and a local screen choice. Navigation
 * is only state. Callbacks passed to the screens set screen, and the when below reads it on each
 * recomposition, so there is no back stack beyond the Back handler. Permissions are asked for at
 * first creation, before the content is set.
 */
package net.welvito.locationsharer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.welvito.locationsharer.ui.screen.FriendShareScreen
import net.welvito.locationsharer.ui.screen.HomeScreen
import net.welvito.locationsharer.ui.screen.LoginScreen
import net.welvito.locationsharer.ui.screen.MapScreen
import net.welvito.locationsharer.ui.screen.SettingsScreen
import net.welvito.locationsharer.ui.screen.ShareLinksScreen
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

/**
 * The app's one activity. It shows one screen at a time: the login screen while logged out, else
 * Home and the screens it opens; Back returns to Home. A VIEW intent for a …/share/{token} link
 * shows that shared location instead.
 */
class MainActivity : ComponentActivity() {

    /**
     * HOME has no branch of its own in the when below; it falls to the else.
     */
    private enum class Screen { HOME, MAP, SHARE_LINKS, SETTINGS }

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation savedInstanceState is non-null, so the prompt is
        // not raised again.
        if (savedInstanceState == null) requestMissingPermissions()
        // For the path /share/abc the segments are [share, abc] and the token is abc; /share alone
        // or /share/abc/x give null.
        val shareToken = intent?.data?.pathSegments
            ?.takeIf { it.size == 2 && it[0] == "share" }?.get(1)

        setContent {
            MaterialTheme {
                val state by viewModel.state.collectAsState()
                var screen by remember { mutableStateOf(Screen.HOME) }
                // Holds the friend id and name for the map. toMap sets it just before switching to
                // MAP, and nothing else selects MAP, so the map never reads the 0 and empty
                // initial pair.
                var friend by remember { mutableStateOf(0 to "") }
                val toHome = { screen = Screen.HOME }
                val toMap = { id: Int, name: String ->
                    friend = id to name
                    screen = Screen.MAP
                }
                // Enabled only away from Home, so Back on Home, on the login screen or on a shared
                // link goes to the system instead.
                BackHandler(enabled = shareToken == null && state.isLoggedIn && screen != Screen.HOME, onBack = toHome)

                // Order matters: a share token wins over everything, then a logged-out state wins
                // over the chosen screen.
                when {
                    shareToken != null -> FriendShareScreen(shareToken)
                    !state.isLoggedIn -> LoginScreen(viewModel, onLoggedIn = toHome)
                    screen == Screen.MAP -> MapScreen(viewModel, friend.first, friend.second, onBack = toHome)
                    screen == Screen.SHARE_LINKS -> ShareLinksScreen(viewModel, onViewFriendLocation = toMap, onBack = toHome)
                    screen == Screen.SETTINGS -> SettingsScreen(viewModel, onBack = toHome)
                    else -> HomeScreen(
                        viewModel,
                        onViewFriendLocation = toMap,
                        onMyLocation = { screen = Screen.SHARE_LINKS },
                        onSettings = { screen = Screen.SETTINGS },
                        onLogout = toHome,
                    )
                }
            }
        }
    }

    /** The sharing service and the map need the location; the service shows a notification. */
    private fun requestMissingPermissions() {
        val missing = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }
}
