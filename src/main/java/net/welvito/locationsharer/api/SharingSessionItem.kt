package net.welvito.locationsharer.api

/**
 * One sharing session. user_id and username name the other person; end_time and last_viewed_at
 * are ISO-8601 UTC strings and may be null.
 */
data class SharingSessionItem(
    val id: Int,
    val user_id: Int,
    val username: String,
    val end_time: String?,
    val last_viewed_at: String? = null
)
