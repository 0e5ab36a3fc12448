/*
 * Returned by generateShareToken and getShareTokens; expires_at is nullable, and the view fields
 * have defaults.
 */
package net.welvito.locationsharer.api

data class ShareTokenResponse(
    val token: String,
    val url: String,
    val created_at: String,
    val expires_at: String?,
    val last_viewed_at: String? = null,
    val view_count: Int = 0
)
