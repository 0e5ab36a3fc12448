package net.welvito.locationsharer.api

/**
 * Friend requests are addressed by username, not by id.
 */
data class SendFriendRequestBody(
    val username: String
)
