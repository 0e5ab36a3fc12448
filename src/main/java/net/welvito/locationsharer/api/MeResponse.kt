/*
 * Account details returned by getMe, including email and role.
 */
package net.welvito.locationsharer.api

data class MeResponse(
    val id: Int,
    val username: String,
    val email: String,
    val role: String
)
