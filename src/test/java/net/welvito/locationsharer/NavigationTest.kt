package net.welvito.locationsharer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginThenHomeAndEachActionReturnsToHome() {
        host.server.account("alice")
        compose.onNodeWithText("Register").assertExists()
        compose.logIn("alice")
        compose.onNodeWithContentDescription("My location sharing").performClick()
        compose.onNodeWithText("Create share link").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("alice's Friends").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Change password").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("alice's Friends").assertExists()
    }

}
