package net.welvito.locationsharer.api

/**
 * friend_id is the friend's user id; the duration is a whole number of minutes.
 */
data class StartSharingBody(
    val friend_id: Int,
    val duration_minutes: Int
)
