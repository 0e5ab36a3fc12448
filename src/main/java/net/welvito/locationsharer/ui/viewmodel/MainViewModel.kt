/*
 * Android view model that keeps all UI state for a location-sharing client in one StateFlow and
 * feeds it from Retrofit API calls, the fused location provider, a foreground service and the
 * platform Geocoder. Each public action launches a coroutine in viewModelScope, calls the server
 * with the session's bearer token, and writes its result by copying the current UiState.
 * Unauthorized responses reported by ApiClient pass through a one-slot shared flow to a collector
 * that wipes the session. Loads that replace shareTokens run as children of tokenLoads, and link
 * creation and revocation join those children before editing the list. View timestamps are cached
 * per session id and per token, so a refresh that omits them keeps the last known value.
 */
package net.welvito.locationsharer.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.location.Geocoder
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.welvito.locationsharer.api.ApiClient
import net.welvito.locationsharer.api.ChangePasswordRequest
import net.welvito.locationsharer.api.GenerateShareRequest
import net.welvito.locationsharer.api.LocationData
import net.welvito.locationsharer.api.LoginRequest
import net.welvito.locationsharer.api.RegisterRequest
import net.welvito.locationsharer.api.SendFriendRequestBody
import net.welvito.locationsharer.api.ShareTokenResponse
import net.welvito.locationsharer.api.SharingResponse
import net.welvito.locationsharer.api.StartSharingBody
import net.welvito.locationsharer.api.UpdateEmailRequest
import net.welvito.locationsharer.service.LocationForegroundService
import net.welvito.locationsharer.session.SessionManager
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the server URL, token, user id and username, and answers isLoggedIn; the api and
     * bearer getters below read it on every use.
     */
    val session = SessionManager(application)

    /**
     * Every update below reads _state.value and assigns a copy, so fields not named in a copy keep
     * their current values.
     */
    private val _state = MutableStateFlow(UiState(isLoggedIn = session.isLoggedIn()))
    /**
     * With no replay and one extra buffer slot, tryEmit never suspends, and a burst of rejections
     * leaves at most one pending signal for the collector.
     */
    private val _authFailure = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Built on first use, so the client exists only once location watching starts or stops.
     */
    private val fusedClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(getApplication())
    }

    private var myLocationCallback: LocationCallback? = null
    private var locationPollJob: Job? = null

    /**
     * The loads that replace shareTokens run under this job, so that creating or revoking a link
     * can wait for them.
     */
    private val tokenLoads = SupervisorJob(viewModelScope.coroutineContext.job)

    /**
     * Rebuilt from session.serverUrl on each access, so login setting serverUrl first makes the
     * login call go to that server.
     */
    private val api get() = ApiClient.getService(session.serverUrl)
    /**
     * Read per call, so requests made after a logout or expiry send whatever token the session
     * then holds.
     */
    private val bearer get() = session.getBearerToken()

    // last known view timestamp per sharing session id
    private val sessionViewCache = mutableMapOf<Int, String>()

    // last known view timestamp per share token
    private val tokenViewCache = mutableMapOf<String, String>()

    init {
        // unauthorized responses from the API client are funnelled into a session-expired reset
        ApiClient.onUnauthorized = { _authFailure.tryEmit(Unit) }
        // Runs for the life of viewModelScope and handles each signal from the unauthorized hook
        // on the scope's main dispatcher.
        viewModelScope.launch {
            _authFailure.collect { handleSessionExpired() }
        }
        // A session restored from storage skips the login screen: state takes the stored identity
        // and a full load starts.
        if (session.isLoggedIn()) {
            _state.value = _state.value.copy(userId = session.userId, username = session.username)
            refreshAll()
        }
    }

    companion object {
        /**
         * Read from a system property on each access, falling back to the default URL when the
         * property is unset.
         */
        val SERVER_URL: String get() = System.getProperty("locationsharer.server", "https://location-server.example")
    }

    // ── My location ───────────────────────────────────────────────────────────

    fun startWatchingMyLocation() {
        // Removes any earlier registration first, so calling start twice keeps only one active
        // callback.
        myLocationCallback?.let { fusedClient.removeLocationUpdates(it) }
        // Asks for high-accuracy fixes every 5000 ms and no faster than 5000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .build()
        myLocationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is skipped; the stored timestamp is the
                // device's receipt time as an ISO-8601 instant, not the fix time.
                val loc = result.lastLocation ?: return
                _state.value = _state.value.copy(
                    myLocation = LocationData(loc.latitude, loc.longitude, Instant.now().toString())
                )
            }
        }
        // Callbacks arrive on the main looper, the same thread that the coroutine updates use.
        fusedClient.requestLocationUpdates(request, myLocationCallback!!, Looper.getMainLooper())
    }

    fun stopWatchingMyLocation() {
        myLocationCallback?.let { fusedClient.removeLocationUpdates(it) }
        myLocationCallback = null
        _state.value = _state.value.copy(myLocation = null)
    }

    // keep the last known view timestamps when a refresh comes back without them
    private fun mergeSessionViews(fresh: SharingResponse): SharingResponse {
        // First records every non-null timestamp, then fills the nulls from the cache. Example:
        // the cache maps id 7 to T1 and a refresh returns id 7 with null, so 7 shows T1; if it
        // returns T2 instead, the cache becomes T2. Entries go only on logout or expiry.
        fresh.sharing_with.forEach { s -> s.last_viewed_at?.let { sessionViewCache[s.id] = it } }
        val patched = fresh.sharing_with.map { s ->
            if (s.last_viewed_at == null && sessionViewCache.containsKey(s.id))
                s.copy(last_viewed_at = sessionViewCache[s.id]) else s
        }
        return fresh.copy(sharing_with = patched)
    }

    /**
     * Same merge keyed by the token string: record non-null timestamps, then fill nulls from
     * earlier ones.
     */
    private fun mergeTokenViews(fresh: List<ShareTokenResponse>): List<ShareTokenResponse> {
        fresh.forEach { t -> t.last_viewed_at?.let { tokenViewCache[t.token] = it } }
        return fresh.map { t ->
            if (t.last_viewed_at == null && tokenViewCache.containsKey(t.token))
                t.copy(last_viewed_at = tokenViewCache[t.token]) else t
        }
    }

    // short, user-friendly text for API errors (particularly validation)
    private fun parseApiError(e: Exception): String {
        // Example: a 422 body {"detail":[{"msg":"Value error, name too short"}]} yields "name too
        // short"; a string detail is returned as is. A non-JSON body or an empty array throws
        // inside the try and falls back to the exception message.
        return try {
            if (e is HttpException) {
                val body = e.response()?.errorBody()?.string()
                if (!body.isNullOrEmpty()) {
                    val detail = JSONObject(body).opt("detail")
                    when (detail) {
                        is String -> return detail
                        is JSONArray -> {
                            // validation errors list: [{ "msg": "..." }]
                            val first = detail.getJSONObject(0).optString("msg", "")
                            return first.removePrefix("Value error, ")
                        }
                    }
                }
            }
            e.message ?: "Unknown error"
        } catch (_: Exception) { e.message ?: "Unknown error" }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    fun login(username: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // The URL is stored before the call because the api getter builds its client from
                // session.serverUrl.
                session.serverUrl = SERVER_URL
                val resp = api.login(LoginRequest(username, password))
                // Persists the token and identity before state changes, so refreshAll and later
                // calls send the new bearer.
                session.save(SERVER_URL, resp.access_token, resp.user_id, resp.username)
                _state.value = _state.value.copy(
                    isLoading = false,
                    isLoggedIn = true,
                    userId = resp.user_id,
                    username = resp.username,
                    sessionExpired = false,
                    savedUsername = "",
                )
                // onSuccess runs right after the refresh is launched, before its data arrives.
                refreshAll()
                onSuccess()
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = parseApiError(e))
            }
        }
    }

    /**
     * Only creates the account on the server; no session is saved, so the user still has to log
     * in.
     */
    fun register(username: String, email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                session.serverUrl = SERVER_URL
                api.register(RegisterRequest(username, email, password))
                _state.value = _state.value.copy(isLoading = false)
                onSuccess()
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = parseApiError(e))
            }
        }
    }

    /**
     * Runs synchronously: stops the service, drops the stored session and both view caches, and
     * replaces the whole state with a logged-out default.
     */
    fun logout(onDone: () -> Unit) {
        stopSharingService()
        session.clear()
        sessionViewCache.clear()
        tokenViewCache.clear()
        _state.value = UiState(isLoggedIn = false)
        onDone()
    }

    // called when the server rejects our token — clear the session and flag it as expired
    private fun handleSessionExpired() {
        // Later rejections of the same burst find the session already cleared and change nothing.
        if (!session.isLoggedIn()) return
        // The username is taken before clear() so the login screen can prefill it through
        // savedUsername.
        val user = session.username
        stopSharingService()
        session.clear()
        sessionViewCache.clear()
        tokenViewCache.clear()
        _state.value = UiState(isLoggedIn = false, sessionExpired = true, savedUsername = user)
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    // ── Refresh ────────────────────────────────────────────────────────────────

    fun refreshAll() {
        // Launched under tokenLoads because it replaces shareTokens. The five calls run one after
        // another; if any throws, all results are dropped and state stays unchanged.
        viewModelScope.launch(tokenLoads) {
            try {
                val me       = api.getMe(bearer)
                val friends  = api.getFriends(bearer)
                val requests = api.getFriendRequests(bearer)
                val sharing  = api.getSharingSessions(bearer)
                val tokens   = api.getShareTokens(bearer)
                val merged   = mergeSessionViews(sharing)
                // isSharingActive follows the server (true when sharing_with is non-empty), and
                // isServiceRunning is read from the service when the results arrive.
                _state.value = _state.value.copy(
                    email            = me.email,
                    userRole         = me.role,
                    friends          = friends,
                    pendingRequests  = requests,
                    sharingSessions  = merged,
                    isSharingActive  = merged.sharing_with.isNotEmpty(),
                    shareTokens      = mergeTokenViews(tokens),
                    isServiceRunning = LocationForegroundService.isRunning(),
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * The callback runs on the coroutine's main dispatcher; failures report the exception message
     * instead of parseApiError.
     */
    fun changePassword(currentPw: String, newPw: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                api.changePassword(bearer, ChangePasswordRequest(currentPw, newPw))
                onResult(true, "Password updated")
            } catch (e: Exception) {
                onResult(false, e.message ?: "Failed to update password")
            }
        }
    }

    /**
     * The server's message is passed to the callback on success; failures go through
     * parseApiError.
     */
    fun updateEmail(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = api.updateEmail(bearer, UpdateEmailRequest(email))
                // This refreshes so that email picks up the new address.
                refreshAll()
                onResult(true, resp.message)
            } catch (e: Exception) {
                onResult(false, parseApiError(e))
            }
        }
    }

    // ── My location sharing ───────────────────────────────────────────────────

    fun generateShareToken(durationMinutes: Int) {
        // isLoading is set before waiting, so the spinner also covers the time spent joining
        // pending list loads.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // A list that is still loading would land after the new link and drop it.
            tokenLoads.children.forEach { it.join() }
            try {
                val resp = api.generateShareToken(bearer, GenerateShareRequest(durationMinutes))
                // The foreground service starts only after the server issues the link, and runs
                // for the same duration.
                startSharingService(durationMinutes)
                // The new link is appended to the list as it is after the joins, so no earlier
                // load can replace it.
                _state.value = _state.value.copy(
                    isLoading        = false,
                    shareTokens      = _state.value.shareTokens + resp,
                    isServiceRunning = true,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Failed to generate link")
            }
        }
    }

    /**
     * Stops the local service only; no server call is made and the share links stay in the list.
     */
    fun stopLocationService() {
        stopSharingService()
        _state.value = _state.value.copy(isServiceRunning = false)
    }

    fun revokeShareToken(token: String) {
        viewModelScope.launch {
            // A list that is still loading would land after the revoke and bring the link back.
            tokenLoads.children.forEach { it.join() }
            try {
                // The link leaves the local list only after the server accepts the revoke; on
                // failure the list is unchanged.
                api.revokeShareToken(bearer, token)
                _state.value = _state.value.copy(
                    shareTokens = _state.value.shareTokens.filter { it.token != token }
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun refreshShareTokens() {
        // Runs under tokenLoads so that link creation and revocation wait for it.
        viewModelScope.launch(tokenLoads) {
            try {
                val tokens = api.getShareTokens(bearer)
                _state.value = _state.value.copy(shareTokens = mergeTokenViews(tokens))
            } catch (_: Exception) {}
        }
    }

    fun refreshSharing() {
        // Also under tokenLoads because it replaces shareTokens; both lists are applied together
        // or not at all.
        viewModelScope.launch(tokenLoads) {
            try {
                val sharing = api.getSharingSessions(bearer)
                val tokens  = api.getShareTokens(bearer)
                _state.value = _state.value.copy(
                    sharingSessions = mergeSessionViews(sharing),
                    shareTokens = mergeTokenViews(tokens),
                )
            } catch (_: Exception) {}
        }
    }

    // ── Friends ────────────────────────────────────────────────────────────────

    fun sendFriendRequest(username: String) {
        // Success changes nothing but isLoading; the sent request shows up only after a later
        // refresh.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                api.sendFriendRequest(bearer, SendFriendRequestBody(username))
                _state.value = _state.value.copy(isLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Request failed")
            }
        }
    }

    fun acceptFriendRequest(requestId: Int) {
        viewModelScope.launch {
            try {
                // A full refresh follows so the friends list and pending requests both reflect the
                // acceptance.
                api.acceptFriendRequest(bearer, requestId)
                refreshAll()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun declineFriendRequest(requestId: Int) {
        viewModelScope.launch {
            try {
                // A full refresh follows so the declined request drops out of pendingRequests.
                api.declineFriendRequest(bearer, requestId)
                refreshAll()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun startSharing(friendId: Int, durationMinutes: Int) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                api.startSharing(bearer, StartSharingBody(friendId, durationMinutes))
                // The service starts only after the server accepts. Because refreshAll is
                // asynchronous, its result may land after the flags below and overwrite isSharingActive
                // with the server's view.
                startSharingService(durationMinutes)
                refreshAll()
                _state.value = _state.value.copy(isLoading = false, isSharingActive = true, isServiceRunning = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Could not start sharing")
            }
        }
    }

    fun stopSharing() {
        viewModelScope.launch {
            // A failed server call is ignored, so the local service is stopped and the flags
            // cleared either way; a later refresh result may overwrite isSharingActive with the
            // server's view.
            try { api.stopSharing(bearer) } catch (_: Exception) {}
            stopSharingService()
            refreshAll()
            _state.value = _state.value.copy(isSharingActive = false, isServiceRunning = false)
        }
    }

    private fun startSharingService(durationMinutes: Int) {
        val ctx = getApplication<Application>()
        // Uses startForegroundService with the START action and passes the server URL, token and
        // duration as extras.
        ctx.startForegroundService(Intent(ctx, LocationForegroundService::class.java).apply {
            action = "net.welvito.locationsharer.START"
            putExtra("SERVER_URL", session.serverUrl)
            putExtra("TOKEN", session.token)
            putExtra("DURATION_MINUTES", durationMinutes)
        })
    }

    private fun stopSharingService() {
        val ctx = getApplication<Application>()
        // Stopping goes through startService with the STOP action instead of stopService.
        ctx.startService(Intent(ctx, LocationForegroundService::class.java).apply {
            action = "net.welvito.locationsharer.STOP"
        })
    }

    // ── View friend's location (polling) ──────────────────────────────────────

    fun startWatchingFriendLocation(friendId: Int, friendName: String) {
        // Clears the previous friend's location, address and flags so they don't show under the
        // new name while the first poll is pending.
        _state.value = _state.value.copy(
            viewedFriendName    = friendName,
            viewedFriendLocation = null,
            friendAddress       = null,
            friendLocationError = false,
            sharingExpired      = false,
        )
        startFriendLocationPoll(friendId)
    }

    fun retryFriendLocation(friendId: Int, friendName: String) {
        // Keeps the last location and address on screen and clears only the flags before polling
        // again.
        _state.value = _state.value.copy(friendLocationError = false, sharingExpired = false)
        startFriendLocationPoll(friendId)
    }

    private fun startFriendLocationPoll(friendId: Int) {
        // Cancelling first keeps only one polling loop, the one for the latest friend.
        locationPollJob?.cancel()
        locationPollJob = viewModelScope.launch {
            while (true) {
                try {
                    val loc = api.getFriendLocation(bearer, friendId)
                    // Each successful fetch is reverse-geocoded before state is updated, so
                    // location and address appear together and the error flag is cleared.
                    val address = reverseGeocode(loc.latitude, loc.longitude)
                    _state.value = _state.value.copy(
                        viewedFriendLocation = loc,
                        friendAddress       = address,
                        friendLocationError = false,
                    )
                } catch (e: HttpException) {
                    // 403 and 404 end the loop for good with sharingExpired; any other failure
                    // sets friendLocationError and polling continues.
                    if (e.code() == 403 || e.code() == 404) {
                        _state.value = _state.value.copy(sharingExpired = true)
                        return@launch
                    }
                    _state.value = _state.value.copy(friendLocationError = true)
                } catch (_: Exception) {
                    _state.value = _state.value.copy(friendLocationError = true)
                }
                // The wait starts after each attempt ends, so the period is 5000 ms plus the
                // request and geocoding time.
                delay(5_000)
            }
        }
    }

    /**
     * Cancels the loop and resets every friend-view field to its empty value.
     */
    fun stopWatchingFriendLocation() {
        locationPollJob?.cancel()
        locationPollJob = null
        _state.value = _state.value.copy(
            viewedFriendName    = "",
            viewedFriendLocation = null,
            friendAddress       = null,
            friendLocationError = false,
            sharingExpired      = false,
        )
    }

    /**
     * Runs on the IO dispatcher because getFromLocation blocks; returns the first address line, or
     * null when there is no match or any exception is thrown.
     */
    private suspend fun reverseGeocode(lat: Double, lon: Double): String? =
        withContext(Dispatchers.IO) {
            try {
                val geocoder = Geocoder(getApplication(), Locale.getDefault())
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (_: Exception) { null }
        }
}
