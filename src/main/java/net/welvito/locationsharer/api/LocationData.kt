/*
 * Position returned by getFriendLocation; altitude is the only nullable field and defaults to
 * null.
 */
package net.welvito.locationsharer.api

data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val updated_at: String,
    val altitude: Double? = null
)
