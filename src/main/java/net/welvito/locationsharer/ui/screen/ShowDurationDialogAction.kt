/*
 * A callable object usable as a () -> Unit handler; each call sets the held dialog flag true.
 */
package net.welvito.locationsharer.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowDurationDialogAction(
    private val showDurationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDurationDialog.value = true
    }
}
