/*
 * Stand-in for the Location Sharer backend: the server that api/ApiService.kt describes, kept in
 * memory on the JDK's HTTP server with Gson for JSON. It does the real work (accounts, tokens,
 * friendships, sharing sessions, locations, share links); nothing is canned. Errors are
 * {"detail": "..."}, failed validation a 422 with {"detail": [{"msg": "Value error, ..."}]}.
 * Run it by itself: see README.md.
 */
package net.welvito.locationsharer.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

class BackendServer(port: Int = 0) {

    private class User(val id: Int, val username: String, var email: String, var password: String, var role: String = "user")
    private class Friendship(val id: Int, val senderId: Int, val receiverId: Int, var accepted: Boolean = false)
    private class Fix(val latitude: Double, val longitude: Double, val altitude: Double?, val updatedAt: Instant)
    private class Session(val id: Int, val sharerId: Int, val viewerId: Int, var endTime: Instant, var lastViewedAt: Instant? = null)
    private class Link(val token: String, val ownerId: Int, val createdAt: Instant, val expiresAt: Instant,
                       var lastViewedAt: Instant? = null, var viewCount: Int = 0, var revoked: Boolean = false)

    private class ApiError(val status: Int, val body: Any) : Exception()

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val friendships = mutableListOf<Friendship>()
    private val fixes = mutableMapOf<Int, Fix>()
    private val sessions = mutableListOf<Session>()
    private val links = mutableListOf<Link>()
    private var nextId = 1

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> synchronized(this@BackendServer) { handle(exchange) } }
    }

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Gives a user another role, such as "admin"; the API has no call for it. */
    @Synchronized fun setRole(username: String, role: String) { users.first { it.username == username }.role = role }

    /** Forgets every token of a user, as a server does when a session ends on its side. */
    @Synchronized fun revokeTokens(username: String) {
        val id = users.first { it.username == username }.id
        tokens.values.removeAll { it == id }
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, ex)
        } catch (e: ApiError) {
            e.status to e.body
        } catch (e: Exception) {
            422 to validation(e.message ?: "invalid request")
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(status: Int, detail: String): Nothing = throw ApiError(status, mapOf("detail" to detail))
    private fun validation(msg: String) = mapOf("detail" to listOf(mapOf("msg" to "Value error, $msg")))
    private fun invalid(msg: String): Nothing = throw ApiError(422, validation(msg))
    private fun message(text: String) = mapOf("message" to text)

    private fun route(method: String, path: String, ex: HttpExchange): Any {
        val json = { gson.fromJson(ex.requestBody.reader(), JsonObject::class.java) ?: JsonObject() }
        val parts = path.trim('/').split('/')
        // The public share link is the one call without a token.
        if (method == "GET" && parts.size == 3 && parts[0] == "api" && parts[1] == "share") return sharedLocation(parts[2])
        when ("$method $path") {
            "POST /api/register" -> return register(json())
            "POST /api/login" -> return login(json())
        }
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] }?.let { id -> users.first { it.id == id } }
            ?: fail(401, "Not authenticated")
        val tail = parts.drop(1).joinToString("/")
        val lastId = { parts.last().toIntOrNull() ?: fail(404, "Not found") }
        return when {
            method == "GET" && tail == "me" -> mapOf("id" to me.id, "username" to me.username, "email" to me.email, "role" to me.role)
            method == "PUT" && tail == "me/password" -> changePassword(me, json())
            method == "PUT" && tail == "me/email" -> updateEmail(me, json())
            method == "POST" && tail == "location" -> json().let {
                fixes[me.id] = Fix(it["latitude"].asDouble, it["longitude"].asDouble,
                    it["altitude"]?.takeUnless { a -> a.isJsonNull }?.asDouble, Instant.now())
                message("Location updated")
            }
            method == "GET" && tail.startsWith("location/") -> friendLocation(me, lastId())
            method == "GET" && tail == "friends" -> friends(me)
            method == "POST" && tail == "friends/request" -> sendRequest(me, json()["username"].asString)
            method == "GET" && tail == "friends/requests" -> friendships.filter { it.receiverId == me.id && !it.accepted }
                .map { f -> mapOf("id" to f.id, "sender_id" to f.senderId, "sender_username" to user(f.senderId).username) }
            method == "POST" && tail.startsWith("friends/accept/") -> incoming(me, lastId()).let {
                it.accepted = true
                message("Friend request accepted")
            }
            method == "POST" && tail.startsWith("friends/decline/") -> incoming(me, lastId()).let {
                friendships.remove(it)
                message("Friend request declined")
            }
            method == "POST" && tail == "sharing/start" -> startSharing(me, json())
            method == "POST" && tail == "sharing/stop" -> {
                val now = Instant.now()
                sessions.filter { it.sharerId == me.id && it.endTime > now }.forEach { it.endTime = now }
                message("Sharing stopped")
            }
            method == "GET" && tail == "sharing" -> live().let { all ->
                mapOf("sharing_with" to all.filter { it.sharerId == me.id }.map { sessionJson(it, it.viewerId) },
                    "shared_with_me" to all.filter { it.viewerId == me.id }.map { sessionJson(it, it.sharerId) })
            }
            method == "POST" && tail == "share/generate" -> {
                val minutes = minutes(json())
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))
                val now = Instant.now()
                val link = Link(token, me.id, now, now.plusSeconds(minutes * 60L))
                links += link
                linkJson(link, ex)
            }
            method == "GET" && tail == "share" -> links.filter { it.ownerId == me.id && isLive(it) }.map { linkJson(it, ex) }
            method == "DELETE" && tail.startsWith("share/") -> {
                val link = links.find { it.token == parts.last() && it.ownerId == me.id && !it.revoked } ?: fail(404, "Share link not found")
                link.revoked = true
                message("Share link revoked")
            }
            else -> fail(404, "Not found")
        }
    }

    private fun user(id: Int) = users.first { it.id == id }

    private fun checkPassword(password: String) {
        if (password.length < 6) invalid("password must be at least 6 characters")
    }

    private fun checkEmail(email: String, self: User?) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) invalid("value is not a valid email address")
        if (users.any { it !== self && it.email.equals(email, ignoreCase = true) }) fail(400, "Email already registered")
    }

    private fun register(body: JsonObject): Any {
        val username = body["username"].asString.trim()
        val password = body["password"].asString
        if (username.isEmpty()) invalid("username must not be empty")
        checkPassword(password)
        if (users.any { it.username.equals(username, ignoreCase = true) }) fail(400, "Username already registered")
        val email = body["email"].asString.trim()
        checkEmail(email, null)
        users += User(nextId++, username, email, password)
        return message("User registered successfully")
    }

    private fun login(body: JsonObject): Any {
        val user = users.find { it.username == body["username"].asString && it.password == body["password"].asString }
            ?: fail(401, "Incorrect username or password")
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        tokens[token] = user.id
        return mapOf("access_token" to token, "token_type" to "bearer", "user_id" to user.id, "username" to user.username)
    }

    private fun changePassword(me: User, body: JsonObject): Any {
        if (body["current_password"].asString != me.password) fail(400, "Current password is incorrect")
        val password = body["new_password"].asString
        checkPassword(password)
        me.password = password
        return message("Password updated")
    }

    private fun updateEmail(me: User, body: JsonObject): Any {
        val email = body["email"].asString.trim()
        checkEmail(email, me)
        me.email = email
        return message("Email updated")
    }

    private fun friendLocation(me: User, friendId: Int): Any {
        val session = live().find { it.sharerId == friendId && it.viewerId == me.id }
            ?: fail(403, "This user is not sharing their location with you")
        val fix = fixes[friendId] ?: fail(404, "No location yet")
        session.lastViewedAt = Instant.now()
        return mapOf("latitude" to fix.latitude, "longitude" to fix.longitude, "altitude" to fix.altitude,
            "updated_at" to fix.updatedAt.toString())
    }

    private fun friends(me: User) = friendships.filter { it.senderId == me.id || it.receiverId == me.id }.map { f ->
        val otherId = if (f.senderId == me.id) f.receiverId else f.senderId
        val status = when {
            f.accepted -> "accepted"
            f.senderId == me.id -> "pending_outgoing"
            else -> "pending_incoming"
        }
        mapOf("id" to otherId, "username" to user(otherId).username, "status" to status)
    }

    private fun sendRequest(me: User, username: String): Any {
        val other = users.find { it.username == username } ?: fail(404, "User not found")
        if (other.id == me.id) fail(400, "You cannot add yourself")
        if (friendships.any { setOf(it.senderId, it.receiverId) == setOf(me.id, other.id) }) {
            fail(400, "Already friends or request pending")
        }
        friendships += Friendship(nextId++, me.id, other.id)
        return message("Friend request sent")
    }

    private fun incoming(me: User, id: Int) =
        friendships.find { it.id == id && it.receiverId == me.id && !it.accepted } ?: fail(404, "Friend request not found")

    private fun minutes(body: JsonObject): Int =
        body["duration_minutes"].asInt.also { if (it <= 0) invalid("duration must be positive") }

    private fun startSharing(me: User, body: JsonObject): Any {
        val friendId = body["friend_id"].asInt
        val minutes = minutes(body)
        if (friendships.none { it.accepted && setOf(it.senderId, it.receiverId) == setOf(me.id, friendId) }) {
            fail(403, "You can only share with friends")
        }
        val now = Instant.now()
        // A new start with the same friend replaces the running session.
        live().filter { it.sharerId == me.id && it.viewerId == friendId }.forEach { it.endTime = now }
        sessions += Session(nextId++, me.id, friendId, now.plusSeconds(minutes * 60L))
        return message("Sharing started")
    }

    private fun live() = Instant.now().let { now -> sessions.filter { it.endTime > now } }

    private fun sessionJson(s: Session, otherId: Int) = mapOf("id" to s.id, "user_id" to otherId,
        "username" to user(otherId).username, "end_time" to s.endTime.toString(), "last_viewed_at" to s.lastViewedAt?.toString())

    private fun isLive(link: Link) = !link.revoked && link.expiresAt > Instant.now()

    private fun linkJson(link: Link, ex: HttpExchange) = mapOf("token" to link.token,
        "url" to "http://${ex.requestHeaders.getFirst("Host")}/share/${link.token}",
        "created_at" to link.createdAt.toString(), "expires_at" to link.expiresAt.toString(),
        "last_viewed_at" to link.lastViewedAt?.toString(), "view_count" to link.viewCount)

    private fun sharedLocation(token: String): Any {
        val link = links.find { it.token == token }?.takeIf(::isLive) ?: fail(404, "Share link not found or expired")
        val fix = fixes[link.ownerId] ?: fail(404, "No location yet")
        link.viewCount++
        link.lastViewedAt = Instant.now()
        return mapOf("latitude" to fix.latitude, "longitude" to fix.longitude, "updated_at" to fix.updatedAt.toString(),
            "expires_at" to link.expiresAt.toString(), "label" to user(link.ownerId).username)
    }
}

/** Runs the server by itself on loopback: the port is the first argument (default 8000). */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 8000).start()
    println("Backend stand-in listening on ${server.url}")
}
