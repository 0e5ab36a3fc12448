package net.welvito.locationsharer

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.welvito.locationsharer.ui.screen.HomeScreen
import net.welvito.locationsharer.ui.viewmodel.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun addFriendDialogSendsOnlyWithAName() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val viewModel = MainViewModel(app)
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { HomeScreen(viewModel, { _, _ -> }, {}, {}, {}) }
        }
        compose.onNodeWithText("Add Friend").performClick()
        compose.onNodeWithText("Send Request").assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextInput("bob")
        compose.onNodeWithText("Send Request").assertIsEnabled()
    }
}
