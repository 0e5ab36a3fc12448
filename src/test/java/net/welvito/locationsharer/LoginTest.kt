package net.welvito.locationsharer

import androidx.test.core.app.ApplicationProvider
import net.welvito.locationsharer.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun loginThroughTheViewModelSavesTheSession() {
        val server = startBackend()
        server.account("alice")
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext())
        var loggedIn = false
        viewModel.login("alice", "secret1") { loggedIn = true }
        awaitMain { loggedIn && viewModel.state.value.email.isNotEmpty() }
        assertTrue(viewModel.session.isLoggedIn())
        assertEquals("alice@example.com", viewModel.state.value.email)
        server.stop()
    }
}
