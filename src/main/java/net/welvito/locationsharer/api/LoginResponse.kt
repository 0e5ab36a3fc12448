/*
 * Result of login, carrying the token, its type and the user's id and name.
 */
package net.welvito.locationsharer.api

data class LoginResponse(
    val access_token: String,
    val token_type: String,
    val user_id: Int,
    val username: String
)
