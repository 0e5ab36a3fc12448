/*
 * Request body for changePassword, holding the current and the new password.
 */
package net.welvito.locationsharer.api

data class ChangePasswordRequest(
    val current_password: String,
    val new_password: String
)
