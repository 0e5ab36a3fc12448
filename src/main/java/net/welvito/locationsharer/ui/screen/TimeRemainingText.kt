/*
 * The composable reads no clock, so the value shown is computed again only when it recomposes.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the time left until isoUtc, as formatRemaining gives it. Nothing is shown without a value.
 */
@Composable
internal fun TimeRemainingText(isoUtc: String?) {
    if (isoUtc != null) {
        Text(formatRemaining(isoUtc), style = MaterialTheme.typography.bodySmall)
    }
}
