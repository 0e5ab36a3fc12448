/*
 * Declares the Retrofit HTTP contract for the location-sharing backend, covering accounts,
 * location upload, friends, sharing sessions and share links. Each method is a suspend function,
 * so it must be called from a coroutine, and it throws instead of returning a body when the server
 * answers with a non-success status. Every call except register, login and getSharedLocation takes
 * the Authorization header value as an argument, because nothing here stores the token.
 */
package net.welvito.locationsharer.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Paths start with a slash, so Retrofit resolves them against the host root of the base URL and
 * drops any path the base URL carries.
 */
interface ApiService {

    // Auth
    @POST("/api/register")
    suspend fun register(@Body request: RegisterRequest): MessageResponse

    @POST("/api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * The token argument is sent verbatim as the header value, so the caller must include any
     * scheme prefix.
     */
    @GET("/api/me")
    suspend fun getMe(
        @Header("Authorization") token: String
    ): MeResponse

    @PUT("/api/me/password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body body: ChangePasswordRequest
    ): MessageResponse

    @PUT("/api/me/email")
    suspend fun updateEmail(
        @Header("Authorization") token: String,
        @Body body: UpdateEmailRequest
    ): MessageResponse

    // Location
    @POST("/api/location")
    suspend fun updateLocation(
        @Header("Authorization") token: String,
        @Body location: LocationUpdate
    ): MessageResponse

    /**
     * friendId is substituted into the URL path as decimal text.
     */
    @GET("/api/location/{friendId}")
    suspend fun getFriendLocation(
        @Header("Authorization") token: String,
        @Path("friendId") friendId: Int
    ): LocationData

    // Friends
    @GET("/api/friends")
    suspend fun getFriends(
        @Header("Authorization") token: String
    ): List<Friend>

    @POST("/api/friends/request")
    suspend fun sendFriendRequest(
        @Header("Authorization") token: String,
        @Body body: SendFriendRequestBody
    ): MessageResponse

    @GET("/api/friends/requests")
    suspend fun getFriendRequests(
        @Header("Authorization") token: String
    ): List<FriendRequestItem>

    @POST("/api/friends/accept/{id}")
    suspend fun acceptFriendRequest(
        @Header("Authorization") token: String,
        @Path("id") requestId: Int
    ): MessageResponse

    @POST("/api/friends/decline/{id}")
    suspend fun declineFriendRequest(
        @Header("Authorization") token: String,
        @Path("id") requestId: Int
    ): MessageResponse

    // Sharing
    @POST("/api/sharing/start")
    suspend fun startSharing(
        @Header("Authorization") token: String,
        @Body body: StartSharingBody
    ): MessageResponse

    @POST("/api/sharing/stop")
    suspend fun stopSharing(
        @Header("Authorization") token: String
    ): MessageResponse

    @GET("/api/sharing")
    suspend fun getSharingSessions(
        @Header("Authorization") token: String
    ): SharingResponse

    // Share tokens
    @POST("/api/share/generate")
    suspend fun generateShareToken(
        @Header("Authorization") token: String,
        @Body body: GenerateShareRequest
    ): ShareTokenResponse

    /**
     * GET /api/share lists tokens, while the same prefix with a token segment is revoked by DELETE
     * or read publicly by GET.
     */
    @GET("/api/share")
    suspend fun getShareTokens(
        @Header("Authorization") token: String
    ): List<ShareTokenResponse>

    /**
     * The share token fills the path segment, and the separate auth argument carries the
     * Authorization value.
     */
    @DELETE("/api/share/{token}")
    suspend fun revokeShareToken(
        @Header("Authorization") auth: String,
        @Path("token") token: String
    ): MessageResponse

    // Share link endpoint (public — no auth required)
    @GET("/api/share/{token}")
    suspend fun getSharedLocation(@Path("token") token: String): SharedLocationResponse
}
