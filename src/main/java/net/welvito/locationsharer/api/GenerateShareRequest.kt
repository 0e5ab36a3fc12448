/*
 * Body for generateShareToken, carrying a duration counted in minutes.
 */
package net.welvito.locationsharer.api

data class GenerateShareRequest(
    val duration_minutes: Int
)
