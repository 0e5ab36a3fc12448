package net.welvito.locationsharer.api

/**
 * Body of register. Registering saves no session; the user logs in afterwards.
 */
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String
)
