/*
 * Stand-in for the Bumblebee service, which can't be had here: a small working replacement for the
 * tests, on the JDK's HTTP server, listening on a loopback port that the system picks. It serves one
 * site key and one cloud project number. The init endpoint creates sessions, the nonce endpoint
 * issues nonces, the integrity endpoint accepts a token of the Play Integrity stand-in only for a
 * nonce it issued and once, and the quota endpoint records reports. Any other path is a page of the
 * protected site: 200 with a session and an integrity token it issued, else 403 with a block decision.
 */
package io.evdanex.bumblebee

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Bumblebee(
    private val siteKey: String,
    private val cloudProjectNumber: Long,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()

    /** jwt of each session, by jti. */
    val sessions = ConcurrentHashMap<String, String>()
    val issuedNonces: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Accepted token, by the nonce it was issued for. */
    val acceptedTokens = ConcurrentHashMap<String, String>()
    val quotaReports = AtomicInteger()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("x-evdanex-site-key") != siteKey) return block(exchange)
        when (exchange.requestURI.path) {
            "/api/protect/init" -> {
                val jti = UUID.randomUUID().toString()
                val jwt = randomString()
                sessions[jti] = jwt
                respond(exchange, 200, JSONObject().put("jti", jti).put("jwt_token", jwt).toString())
            }
            "/api/android/integrity-nonce" -> {
                val nonce = randomString()
                issuedNonces.add(nonce)
                respond(exchange, 200, JSONObject().put("nonce", nonce).toString())
            }
            "/api/android/integrity" -> {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val token = body.getString("token")
                val nonce = body.getString("nonce")
                val claims = JSONObject(Base64.getUrlDecoder().decode(token).decodeToString())
                val valid = nonce in issuedNonces && claims.optString("nonce") == nonce &&
                    claims.optLong("cloudProjectNumber") == cloudProjectNumber
                if (valid && acceptedTokens.putIfAbsent(nonce, token) == null) respond(exchange, 200, "{}") else block(exchange)
            }
            "/api/android/integrity-quota-exceeded" -> {
                quotaReports.incrementAndGet()
                respond(exchange, 200, "{}")
            }
            else -> if (hasSession(exchange) && exchange.requestHeaders.getFirst("x-evdanex-android-integrity-token").orEmpty() in acceptedTokens.values) {
                respond(exchange, 200, "page")
            } else {
                block(exchange)
            }
        }
    }

    private fun hasSession(exchange: HttpExchange): Boolean =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim().substringAfter("evdanex_session=", "").split('|') }
            .any { it.size == 2 && sessions[it[0]] == it[1] }

    private fun block(exchange: HttpExchange) {
        exchange.responseHeaders.add("x-evdanex-decision", "block")
        respond(exchange, 403, "blocked")
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun randomString(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    override fun close() = server.stop(0)
}
