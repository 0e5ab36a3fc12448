package net.welvito.locationsharer.api

/**
 * Body of login. The answer is a LoginResponse.
 */
data class LoginRequest(
    val username: String,
    val password: String
)
