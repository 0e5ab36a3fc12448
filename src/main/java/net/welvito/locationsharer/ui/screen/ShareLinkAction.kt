/*
 * Offers a share token's URL as plain text through the system share sheet, started from the given
 * context.
 */
package net.welvito.locationsharer.ui.screen

import android.content.Context
import android.content.Intent

import net.welvito.locationsharer.api.ShareTokenResponse

internal class ShareLinkAction(
    private val context: Context,
    private val token: ShareTokenResponse
) : () -> Unit {
    override fun invoke() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, token.url)
        }
        // Wrapping in a chooser makes the user pick a target app each time.
        context.startActivity(Intent.createChooser(shareIntent, "Share location link"))
    }
}
