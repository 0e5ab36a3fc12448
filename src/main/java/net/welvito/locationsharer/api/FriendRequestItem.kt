/*
 * One entry from getFriendRequests, naming the sender by id and username.
 */
package net.welvito.locationsharer.api

data class FriendRequestItem(
    val id: Int,
    val sender_id: Int,
    val sender_username: String
)
