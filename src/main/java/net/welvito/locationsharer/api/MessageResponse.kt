package net.welvito.locationsharer.api

/**
 * The plain answer of calls that only report success, as a human-readable message.
 */
data class MessageResponse(
    val message: String
)
