package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.welvito.locationsharer.api.SharingSessionItem

// Card content for one active sharing session: name and status on the left, stop button on the right.
@Composable
internal fun ColumnScope.SharingCardContent(
    onStopSharing: () -> Unit,
    session: SharingSessionItem,
    nowMs: MutableLongState
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = session.username,
                style = MaterialTheme.typography.bodyLarge
            )
            // take(16) keeps shorter strings whole instead of throwing, so a short or odd end_time
            // is shown as received.
            val endTime = session.end_time
            if (endTime != null) {
                Text(
                    // Trim the ISO timestamp to minutes and show it as a compact date-time
                    text = "Until ${endTime.take(16).replace('T', ' ')}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // "viewed Xm ago", or "viewed: never" when there is no usable view time
            val lastViewedAt = session.last_viewed_at
            // Reading nowMs.longValue here recomposes this text whenever the clock state ticks. A
            // null result from viewedAgoText also falls back to "viewed: never".
            Text(if (lastViewedAt != null) viewedAgoText(lastViewedAt, nowMs.longValue) ?: "viewed: never" else "viewed: never",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(
            onClick = onStopSharing,
            content = { Text("Stop") }
        )
    }
}
