/*
 * One entry of the list returned by getFriends, with a status text.
 */
package net.welvito.locationsharer.api

data class Friend(
    val id: Int,
    val username: String,
    val status: String
)
