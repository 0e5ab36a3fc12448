/*
 * Result of the public getSharedLocation call, which needs only the share token.
 */
package net.welvito.locationsharer.api

data class SharedLocationResponse(
    val latitude: Double,
    val longitude: Double,
    val updated_at: String,
    val expires_at: String?,
    val label: String
)
