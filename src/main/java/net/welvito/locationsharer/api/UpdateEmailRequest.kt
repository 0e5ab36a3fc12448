package net.welvito.locationsharer.api

/**
 * Body of updateEmail: the new address.
 */
data class UpdateEmailRequest(
    val email: String
)
