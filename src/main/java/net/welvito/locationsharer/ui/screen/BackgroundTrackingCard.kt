/*
 * Draws a card in the primary container colour with a two-line label and a Stop button. It only
 * calls onStop and does not check whether the service runs, so callers decide when to show it.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown while the location service runs, on the Sharing tab and the share-links screen; Stop ends
 * the service.
 */
@Composable
internal fun BackgroundTrackingCard(onStop: () -> Unit) {
    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the button leaves, which pushes Stop to the
            // end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Background Tracking Active", fontWeight = FontWeight.Bold)
                Text("Location service is running", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onStop) { Text("Stop") }
        }
    }
}
