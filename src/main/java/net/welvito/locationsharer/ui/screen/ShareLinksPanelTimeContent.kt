/*
 * Renders the custom-duration step of the share-link panel: a heading, a Material 3 time picker
 * whose hours and minutes are read as a length of time, and Cancel and Share buttons. The caller
 * owns the picker state and both dialog flags. Cancel clears only the custom-duration flag, while
 * Share turns the picked time into minutes, hands it to onGenerate and then clears both flags.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShareLinksPanelTimeContent(
    timePickerState: TimePickerState,
    onGenerate: (minutes: Int) -> Unit,
    showCustomDuration: MutableState<Boolean>,
    showDurationDialog: MutableState<Boolean>
) {

    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Select duration (hh:mm)",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp)
        )

        TimePicker(
            state = timePickerState,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel hides only the custom-duration view and leaves the outer duration dialog flag
            // unchanged.
            TextButton(onClick = remember {
                {
                    showCustomDuration.value = false
                }
            }) {
                Text("Cancel")
            }
            Spacer(Modifier.width(8.dp))

            // The picker's hour and minute are read as a duration. For example, 01:30 gives 1 * 60
            // + 30 = 90 minutes.
            val totalMinutes =
                timePickerState.hour * 60 + timePickerState.minute

            // Passes the picked duration on and closes both dialogs
            val onConfirm =
                remember(onGenerate, totalMinutes) {
                    {
                        // The remember is keyed on totalMinutes, so the lambda is rebuilt whenever
                        // the picked time changes and never reports an outdated duration.
                        onGenerate(totalMinutes)
                        showCustomDuration.value = false
                        showDurationDialog.value = false
                    }
                }

            // Share is disabled at 00:00, so onGenerate is never called with zero minutes.
            TextButton(
                onClick = onConfirm,
                enabled = totalMinutes > 0
            ) {
                Text("Share")
            }
        }
    }
}
