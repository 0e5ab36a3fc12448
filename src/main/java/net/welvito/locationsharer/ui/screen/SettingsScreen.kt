/*
 * Reads the account from the view model's state and keeps the edit fields and result messages
 * locally. Each button passes its fields to the view model and gets back a success flag and a
 * message. The message is always shown, and the fields are cleared only on success, so a failed
 * attempt can be corrected and retried. The two forms are independent and can both show a message
 * at once.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

/**
 * The account: username and email, with password and email changes. Each change shows the
 * message that the view model's callback gives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Null until the first password change answers; after that it holds the latest message until
    // the next answer or until the screen leaves composition.
    var passwordMessage by remember { mutableStateOf<String?>(null) }
    var newEmail by remember { mutableStateOf("") }
    var emailMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both lines follow the view model's state; nothing on this screen changes them
            // directly.
            Text(state.username, style = MaterialTheme.typography.titleMedium)
            Text("Email: ${state.email}")

            OutlinedTextField(
                value = currentPassword,
                onValueChange = { currentPassword = it },
                label = { Text("Current password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = { Text("New password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only when both fields are non-blank. The passwords are sent untrimmed, so
            // leading or trailing spaces count.
            Button(
                onClick = {
                    viewModel.changePassword(currentPassword, newPassword) { ok, message ->
                        passwordMessage = message
                        if (ok) {
                            currentPassword = ""
                            newPassword = ""
                        }
                    }
                },
                enabled = currentPassword.isNotBlank() && newPassword.isNotBlank(),
            ) { Text("Change password") }
            passwordMessage?.let { Text(it) }

            OutlinedTextField(
                value = newEmail,
                onValueChange = { newEmail = it },
                label = { Text("New email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The address is trimmed before sending, and the enable check uses isNotBlank, so an
            // all-space entry cannot be sent.
            Button(
                onClick = {
                    viewModel.updateEmail(newEmail.trim()) { ok, message ->
                        emailMessage = message
                        // On failure the field is kept, so the address can be corrected.
                        if (ok) newEmail = ""
                    }
                },
                enabled = newEmail.isNotBlank(),
            ) { Text("Change email") }
            // Sits under its own button, apart from the password message.
            emailMessage?.let { Text(it) }
        }
    }
}
