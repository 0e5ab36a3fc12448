/*
 * Draws one sharing session as a row. The left side shows the username and, when one is set, the
 * session's end time. The right side holds a View button that fires an action built from the
 * onViewLocation callback and the session. That action is remembered with both as keys, so
 * recomposition reuses it until either one changes.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.welvito.locationsharer.api.SharingSessionItem

@Composable
internal fun ColumnScope.SharingSessionContent(
    session: SharingSessionItem,
    onViewLocation: (Int, String) -> Unit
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
            session.end_time?.let {
                Text(
                    text = "Until ${it.take(16).replace('T', ' ')}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        val onViewLocationClicked = remember(onViewLocation, session) {
            SharingViewLocationAction(onViewLocation, session)
        }

        FilledTonalButton(
            onClick = onViewLocationClicked,
            content = { Text("View") }
        )
    }
}
