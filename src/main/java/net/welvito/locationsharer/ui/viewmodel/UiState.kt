/*
 * Holds one immutable snapshot of what the screen shows: auth details, friends and pending
 * requests, sharing sessions, the viewed friend's and own location, share tokens, and service and
 * session flags. Every property has a default, so UiState() gives a not-loading, not-logged-in
 * state with empty lists.
 */
package net.welvito.locationsharer.ui.viewmodel

import net.welvito.locationsharer.api.Friend
import net.welvito.locationsharer.api.FriendRequestItem
import net.welvito.locationsharer.api.LocationData
import net.welvito.locationsharer.api.ShareTokenResponse
import net.welvito.locationsharer.api.SharingResponse

/**
 * Being a data class, it is changed with copy(), which replaces only the named properties. userId
 * -1 and empty strings mean no user is set, and null error, locations and address mean none is
 * present.
 */
data class UiState(
    val isLoading: Boolean = false,
    val error: String? = null,

    // Auth
    val isLoggedIn: Boolean = false,
    val userId: Int = -1,
    val username: String = "",
    val email: String = "",
    val userRole: String = "",

    // Data
    val friends: List<Friend> = emptyList(),
    val pendingRequests: List<FriendRequestItem> = emptyList(),
    val sharingSessions: SharingResponse = SharingResponse(emptyList(), emptyList()),

    // Location sharing
    val isSharingActive: Boolean = false,

    // Viewing friend
    val viewedFriendLocation: LocationData? = null,
    val viewedFriendName: String = "",
    val friendAddress: String? = null,
    val friendLocationError: Boolean = false,
    val sharingExpired: Boolean = false,

    // My location
    val myLocation: LocationData? = null,

    // Share tokens
    val shareTokens: List<ShareTokenResponse> = emptyList(),

    // Service state
    val isServiceRunning: Boolean = false,

    // Session
    val sessionExpired: Boolean = false,
    val savedUsername: String = ""
)
