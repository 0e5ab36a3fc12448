/*
 * A single form switches between log-in and register mode through local state. The view model does
 * the network work and reports progress, errors and expiry through its state. A successful
 * register calls back here to switch the form back to log-in with a confirmation. Field contents
 * are local and last only while the screen stays composed.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.welvito.locationsharer.R
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

/**
 * Log in, or register a new account with an email. After an expired session the username is
 * filled in and the screen says whose session it was.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(viewModel: MainViewModel, onLoggedIn: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // Seeded from savedUsername only on first composition, so later state changes do not overwrite
    // what the user types.
    var username by remember { mutableStateOf(state.savedUsername) }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // registered drives the account-created line and is cleared when register mode is opened
    // again.
    var registering by remember { mutableStateOf(false) }
    var registered by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(if (registering) "Register" else stringResource(R.string.app_name)) }) },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Names the user from savedUsername, not from the username field, which may have been
            // edited.
            if (state.sessionExpired) {
                Text(
                    "The session of ${state.savedUsername} has expired. Please log in again.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (registered) Text("Your account was created. You can now log in.")
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (registering) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.isLoading) CircularProgressIndicator()

            // Shared guard for both buttons. They are disabled while a request runs, which keeps a
            // second tap from sending again, and registering also needs an email.
            val ready = !state.isLoading && username.isNotBlank() && password.isNotBlank()
            if (registering) {
                Button(
                    onClick = {
                        viewModel.register(username.trim(), email.trim(), password) {
                            // On success the form returns to log-in with the username still filled
                            // in and the password cleared, so only the password needs retyping.
                            registering = false
                            registered = true
                            password = ""
                        }
                    },
                    enabled = ready && email.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create account") }
                // Only switches the form back; the email and password typed so far stay in their
                // fields.
                TextButton(onClick = { registering = false }) { Text("Back to log in") }
            } else {
                Button(
                    onClick = { viewModel.login(username.trim(), password, onLoggedIn) },
                    enabled = ready,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Log in") }
                TextButton(onClick = {
                    registering = true
                    registered = false
                }) { Text("Register") }
            }
        }
    }
}
