package net.welvito.locationsharer.api

/**
 * One fix posted by updateLocation. altitude is left out when the fix has none.
 */
data class LocationUpdate(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?
)
