/*
 * Binds one share token to a revoke callback as a no-argument function that passes along only the
 * token string.
 */
package net.welvito.locationsharer.ui.screen

import net.welvito.locationsharer.api.ShareTokenResponse

internal class RevokeTokenAction(
    private val onRevokeToken: (String) -> Unit,
    private val token: ShareTokenResponse
) : () -> Unit {
    override fun invoke() {
        onRevokeToken(token.token)
    }
}
