/*
 * Wraps one session as a no-argument callback that passes its user id and username to
 * onViewLocation when invoked.
 */
package net.welvito.locationsharer.ui.screen

import net.welvito.locationsharer.api.SharingSessionItem

internal class SharingViewLocationAction(
    private val onViewLocation: (Int, String) -> Unit,
    private val session: SharingSessionItem
) : () -> Unit {
    override fun invoke() {
        onViewLocation(session.user_id, session.username)
    }
}
