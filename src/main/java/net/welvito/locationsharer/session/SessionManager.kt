/*
 * Wraps one private preferences file holding the server URL, token, user id and username. Every
 * getter reads the file afresh, so there is no cached copy to go stale.
 */
package net.welvito.locationsharer.session

import android.content.Context
import net.welvito.locationsharer.ui.viewmodel.MainViewModel

/**
 * The logged-in session, kept in SharedPreferences so it survives restarts. A session exists
 * while a token is stored; clear() drops it.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Falls back to MainViewModel.SERVER_URL until a URL is stored, and again after clear().
     */
    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: MainViewModel.SERVER_URL
        set(value) = prefs.edit().putString("server_url", value).apply()

    val token: String? get() = prefs.getString("token", null)
    /**
     * -1 when no session is stored.
     */
    val userId: Int get() = prefs.getInt("user_id", -1)
    val username: String get() = prefs.getString("username", null) ?: ""

    fun isLoggedIn(): Boolean = token != null

    /** The Authorization value: LoginResponse's token_type is "bearer", sent as "Bearer". */
    fun getBearerToken(): String = "Bearer $token"

    fun save(serverUrl: String, token: String, userId: Int, username: String) {
        // One edit, so all four values are written together; apply updates memory at once and disk
        // later.
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("token", token)
            .putInt("user_id", userId)
            .putString("username", username)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
