/*
 * Keeps two pieces of state for an Android app in the SharedPreferences file PREFS_NAME: a server
 * session (jti and jwt, read back as a cookie) and a Play Integrity token that is refreshed on a
 * timer. The constructor schedules the first integrity refresh on its own single-thread executor
 * and registers a default-network callback that forces an immediate refresh when no recent token
 * is stored. Each refresh fetches a nonce from the Bumblebee server, asks Play Integrity for a
 * token bound to that nonce, posts the token and nonce back, and caches the token only when the
 * post succeeds. The result of each refresh sets the delay before the next one. Session init is
 * lazy: the first awaitSession or runAfterSession call posts to the init endpoint on a second
 * single-thread scheduler and completes sessionReady once a jti and jwt are stored.
 */
package io.evdanex.protect

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.model.IntegrityErrorCode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages native Evdanex Protect session lifecycle on Android.
 *
 * On instantiation the class registers a connectivity callback and primes the
 * session/integrity state. Network operations are skipped when the device is
 * offline and retried later once connectivity is restored. Callers can read
 * the cached integrity token via [cachedIntegrityToken] and the session cookie
 * via [sessionCookie].
 */
@Suppress("TooManyFunctions")
class EvdanexProtect(
    val application: Application,
    @Volatile var config: EvdanexProtectConfig,
) {
    private val logTag = "EvdanexProtect"
    /**
     * Wait before callInit runs again after it returns false, for example when the device is
     * offline, the server answers with a non-2xx code or the request throws.
     */
    private val initRetryDelayMs = 5000L

    /**
     * Runs init attempts and runAfterSession actions on one thread, so an action never runs at the
     * same time as another action or as an init call.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1)
    private val integrityManager = IntegrityManagerFactory.create(application)

    /**
     * OkHttp client for Bumblebee API calls, restricted to
     * [Protocol.HTTP_2] and [Protocol.HTTP_1_1].
     */
    private val httpClient: OkHttpClient =
        OkHttpClient
            .Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()

    /**
     * Chosen by runIntegrity and mapped to the next refresh delay in runIntegrityAndReschedule.
     */
    private enum class IntegrityOutcome { SUCCESS, QUOTA_EXCEEDED, FAILURE }

    /**
     * Completed only with Unit, by ensureInit when a cookie is already stored or by callInit after
     * storing a new session. Any later complete call has no effect.
     */
    private val sessionReady = CompletableFuture<Unit>()
    /**
     * Makes ensureInit schedule init at most once per instance. Every later caller only waits on
     * sessionReady.
     */
    private val initStarted = AtomicBoolean(false)

    /**
     * Kept apart from scheduler because integrity work blocks: network calls, backoff sleeps and
     * up to 30 seconds waiting on Play Integrity. Session init and queued actions are not held up
     * behind it.
     */
    private val integrityExecutor = ScheduledThreadPoolExecutor(1)
    /**
     * Both the network callback thread and the integrity thread replace scheduledRefresh, and this
     * lock keeps that to at most one pending refresh.
     */
    private val integrityScheduleLock = Any()
    private var scheduledRefresh: ScheduledFuture<*>? = null

    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(logTag, "Network available")
                // Does no network work on the callback thread itself. It only reschedules the
                // refresh on integrityExecutor.
                triggerIntegrityNow()
            }
        }

    /**
     * The refresh timer starts even when callback registration throws. In that case the failure is
     * only logged, and a restored network does not bring the next refresh forward.
     */
    init {
        scheduleIntegrityRefresh(initialIntegrityDelayMs())

        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.w(logTag, "Failed to register network callback", e)
        }
    }

    /** Headers sent with every Bumblebee request. */
    val headers: Map<String, String>
        get() =
            mapOf(
                "x-evdanex-site-key" to config.siteKey,
            )

    /**
     * Reads the preferences on each access, so it reflects the latest cacheSession call.
     */
    val sessionCookie: String?
        get() {
            val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jti = prefs.getString(KEY_SESSION_JTI, null) ?: return null
            val jwt = prefs.getString(KEY_SESSION_JWT, null) ?: return null
            // Produces "evdanex_session=<jti>|<jwt>". Returns null if either part has not been
            // stored.
            return "$COOKIE_NAME=$jti|$jwt"
        }

    /**
     * Returns the stored token only while it is younger than config.integrityIntervalMs.
     */
    fun cachedIntegrityToken(): String? = loadCachedToken()

    /** Triggers a session init if needed and blocks until ready or timeout. */
    internal fun awaitSession(timeoutMs: Long = 10_000) {
        ensureInit()
        try {
            // Blocks the calling thread for at most timeoutMs. A timeout or any other exception is
            // only logged, so the caller goes on without a session and sessionCookie may still be
            // null.
            sessionReady.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(logTag, "Session wait timed out or failed", e)
        }
    }

    /** Runs [action] on the scheduler after the session is ready. */
    internal fun runAfterSession(action: () -> Unit) {
        ensureInit()
        // Runs the action at once if the session is already ready, otherwise once sessionReady
        // completes. If it never completes, the action never runs.
        sessionReady.thenRunAsync({ action() }, scheduler)
    }

    /**
     * cancel(false) lets a refresh that is already running finish. When this is called from the
     * end of runIntegrityAndReschedule, the cancelled future is the one currently running, so only
     * the new schedule matters. A negative delay becomes 0.
     */
    private fun scheduleIntegrityRefresh(delayMs: Long) {
        synchronized(integrityScheduleLock) {
            scheduledRefresh?.cancel(false)
            scheduledRefresh =
                integrityExecutor.schedule(
                    { runIntegrityAndReschedule() },
                    delayMs.coerceAtLeast(0L),
                    TimeUnit.MILLISECONDS,
                )
        }
    }

    /** Delay of the refresh after a success: 90% of the interval. */
    private val successRefreshDelayMs: Long get() = config.integrityIntervalMs / 10 * 9

    /**
     * Keeps the refresh loop going, because every run schedules the next one. Example with
     * integrityIntervalMs 600000: success waits 600000 / 10 * 9 = 540000 ms and a quota error
     * waits 600000 ms. A failure waits integrityRetryIntervalMs. The division comes first, so an
     * interval of 1005 gives 100 * 9 = 900.
     */
    private fun runIntegrityAndReschedule() {
        val nextDelayMs =
            when (runIntegrity()) {
                IntegrityOutcome.SUCCESS -> successRefreshDelayMs
                IntegrityOutcome.QUOTA_EXCEEDED -> config.integrityIntervalMs
                IntegrityOutcome.FAILURE -> config.integrityRetryIntervalMs
            }
        scheduleIntegrityRefresh(nextDelayMs)
    }

    /**
     * Uses the full-interval validity check, so a token aged between 90% and 100% of the interval
     * still stops the immediate refresh. The refresh already scheduled then handles it.
     */
    private fun triggerIntegrityNow() {
        if (loadCachedToken() != null) {
            // Already have valid token
            return
        }
        Log.d(logTag, "Triggering integrity check immediately")
        scheduleIntegrityRefresh(0L)
    }

    /**
     * Example: interval 600000 and a token stored 200000 ms ago give 400000. A missing token, or a
     * stored-at time of 0, gives 0. A stored-at time later than now gives a delay longer than the
     * interval.
     */
    private fun initialIntegrityDelayMs(): Long {
        val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_INTEGRITY_TOKEN, null) == null) {
            return 0L
        }
        val storedAt = prefs.getLong(KEY_INTEGRITY_STORED_AT, 0L)
        val elapsed = System.currentTimeMillis() - storedAt
        val remaining = config.integrityIntervalMs - elapsed
        return if (remaining <= 0L) 0L else remaining
    }

    /**
     * A stored cookie makes waiters ready at once, but init is still scheduled, and a successful
     * callInit then overwrites the stored jti and jwt.
     */
    private fun ensureInit() {
        if (!initStarted.compareAndSet(false, true)) return
        if (sessionCookie != null) {
            sessionReady.complete(Unit)
        }
        scheduleInit(0L)
    }

    /**
     * Returns true if the active network has internet capability. Callers use
     * this to defer network work until connectivity is restored.
     */
    private fun isNetworkAvailable(): Boolean {
        // activeNetwork is null when there is no default network, and capabilities are null when
        // that network has already gone away.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Retries every initRetryDelayMs with no limit while callInit returns false. Each retry is a
     * new task on the same scheduler.
     */
    private fun scheduleInit(delayMs: Long) {
        scheduler.schedule({
            val ok = callInit()
            if (!ok) {
                scheduleInit(initRetryDelayMs)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Returns true for any 2xx reply, including one without jti or jwt. Such a reply ends the
     * retries without completing sessionReady. It returns false when offline, on a non-2xx code,
     * or on any exception.
     */
    private fun callInit(): Boolean {
        if (!isNetworkAvailable()) {
            Log.d(logTag, "Network unavailable, skipping init")
            return false
        }
        return try {
            // A constant placeholder is sent as the visitor id.
            val json =
                JSONObject().apply {
                    put("visitor_id", "android-tmp-fp")
                    put("sr", "android")
                    put("site_key", config.siteKey)
                    put("d", "m")
                }
            val builder =
                Request
                    .Builder()
                    .url("${config.bumblebeeUrl.trimEnd('/')}/api/protect/init")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))

            // Adds the site key header from the current config on each request.
            for ((k, v) in headers) builder.header(k, v)

            httpClient.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(logTag, "Init failed with HTTP ${response.code}")
                    return false
                }
                // An empty or non-JSON body makes JSONObject throw, which the catch below turns
                // into false and so into another init attempt.
                val responseBody = response.body?.string().orEmpty()
                val payload = JSONObject(responseBody)
                val jti = payload.optString("jti")
                val jwt = payload.optString("jwt_token")
                if (jti.isNotEmpty() && jwt.isNotEmpty()) {
                    cacheSession(jti, jwt)
                    sessionReady.complete(Unit)
                    // Logs only the first 8 characters of the jti.
                    Log.i(logTag, "Session initialised jti=${jti.take(8)}…")
                } else {
                    Log.w(logTag, "Init response missing jti/jwt")
                }
                true
            }
        } catch (e: Exception) {
            Log.e(logTag, "Init request exception", e)
            false
        }
    }

    /**
     * A cached token is treated as fresh here only for 10% of the interval. Example with interval
     * 600000: validForMs is 600000 - 540000 = 60000. At the scheduled refresh the token is about
     * 540000 ms old, which is not under 60000, so it is renewed. A token younger than 60000 ms,
     * for example after a network-triggered run, skips the run.
     */
    private fun runIntegrity(): IntegrityOutcome {
        // A cached token is kept only while it outlives the next refresh, 90% of the interval
        // away, so the refresh scheduled at 90% goes ahead.
        if (loadCachedToken(config.integrityIntervalMs - successRefreshDelayMs) != null) {
            Log.d(logTag, "Integrity token cached and valid, skipping refresh")
            return IntegrityOutcome.SUCCESS
        }

        if (!isNetworkAvailable()) {
            Log.d(logTag, "Network unavailable, skipping integrity check")
            return IntegrityOutcome.FAILURE
        }

        Log.d(logTag, "Starting integrity check")
        // The nonce fetch is retried while it returns null, up to INTEGRITY_MAX_RETRIES + 1
        // attempts in all, and the whole run fails if no nonce comes back.
        val nonce =
            retryWithBackoff("nonce fetch", { it == null }) { fetchIntegrityNonce() }
                ?: run {
                    Log.w(logTag, "Integrity check aborted: nonce unavailable, skipping integrity check")
                    return IntegrityOutcome.FAILURE
                }

        Log.d(logTag, "Requesting Play Integrity token")
        // Only TransientFailure is retried. Success and QuotaExceeded end the retries at once.
        return when (
            val result =
                retryWithBackoff("Play Integrity token request", { it is TokenResult.TransientFailure }) {
                    requestToken(nonce)
                }
        ) {
            is TokenResult.Success -> {
                Log.d(logTag, "Submitting integrity token to Bumblebee")
                // The token is cached only if the server accepts it. Otherwise the next run starts
                // again from a new nonce.
                val submitted =
                    retryWithBackoff("integrity token submission", { !it }) {
                        submitIntegrityToken(result.token, nonce)
                    }
                if (submitted) {
                    cacheToken(result.token)
                    IntegrityOutcome.SUCCESS
                } else {
                    Log.w(logTag, "Integrity token submission failed, skipping integrity check")
                    IntegrityOutcome.FAILURE
                }
            }
            TokenResult.QuotaExceeded -> {
                Log.w(logTag, "Integrity check aborted: quota exceeded, reporting to Bumblebee")
                // The report is sent on a best-effort basis. The outcome is QUOTA_EXCEEDED whether
                // or not the report gets through.
                reportQuotaExceeded()
                IntegrityOutcome.QUOTA_EXCEEDED
            }
            TokenResult.TransientFailure -> {
                Log.e(logTag, "Integrity check aborted: token request failed")
                IntegrityOutcome.FAILURE
            }
        }
    }

    /**
     * Runs [block] up to [INTEGRITY_MAX_RETRIES] + 1 times, sleeping between
     * attempts with full-jitter exponential backoff. Retries stop as soon as
     * [isRetryable] returns false for a result.
     */
    private fun <T> retryWithBackoff(
        label: String,
        isRetryable: (T) -> Boolean,
        block: () -> T,
    ): T {
        // Backoff ceilings for attempts 0 to 4 are 100, 200, 400, 800 and 1600, which is capped to
        // 1000 ms. Each delay is drawn from 0 to the ceiling inclusive. With 5 retries, all sleeps
        // together come to at most 2500 ms.
        var attempt = 0
        while (true) {
            val result = block()
            if (!isRetryable(result)) return result
            if (attempt >= INTEGRITY_MAX_RETRIES) {
                Log.w(logTag, "$label failed after ${attempt + 1} attempts")
                return result
            }
            val ceiling = (INTEGRITY_BASE_BACKOFF_MS shl attempt).coerceAtMost(INTEGRITY_MAX_BACKOFF_MS)
            val delayMs = ThreadLocalRandom.current().nextLong(ceiling + 1)
            Log.d(logTag, "$label attempt ${attempt + 1} failed, retrying in ${delayMs}ms")
            try {
                Thread.sleep(delayMs)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and returns the last retryable result, which the
                // caller then treats as a failure.
                Thread.currentThread().interrupt()
                Log.w(logTag, "$label retry interrupted", e)
                return result
            }
            attempt++
        }
    }

    /**
     * Turns the asynchronous Play Integrity task into a blocking call by waiting on a latch that
     * either listener counts down.
     */
    private fun requestToken(nonce: String): TokenResult {
        val latch = CountDownLatch(1)
        // Stays TransientFailure for any failure other than TOO_MANY_REQUESTS. The write in a
        // listener is visible here because countDown happens before await returns.
        var result: TokenResult = TokenResult.TransientFailure
        val request =
            IntegrityTokenRequest
                .builder()
                .setNonce(nonce)
                .setCloudProjectNumber(config.gcloudProjectNumber)
                .build()

        integrityManager.requestIntegrityToken(request).apply {
            addOnSuccessListener { response ->
                result = TokenResult.Success(response.token())
                Log.d(logTag, "Play Integrity token received (${response.token().length} chars)")
                latch.countDown()
            }
            addOnFailureListener { e ->
                if (e is IntegrityServiceException && e.errorCode == IntegrityErrorCode.TOO_MANY_REQUESTS) {
                    Log.w(logTag, "Integrity API quota exceeded (429)")
                    result = TokenResult.QuotaExceeded
                } else {
                    Log.e(logTag, "Failed to get integrity token", e)
                }
                latch.countDown()
            }
        }
        // A timeout counts as a transient failure and is retried by the caller. A listener that
        // fires later writes to a result that is no longer read.
        if (!latch.await(30, TimeUnit.SECONDS)) {
            Log.e(logTag, "Integrity token request timed out")
            return TokenResult.TransientFailure
        }
        return result
    }

    /**
     * Returns null when offline, on a non-2xx code, when the body has no "nonce" field, or on any
     * exception. The caller retries every one of these cases.
     */
    private fun fetchIntegrityNonce(): String? {
        if (!isNetworkAvailable()) {
            Log.d(logTag, "Network unavailable, skipping nonce fetch")
            return null
        }
        return try {
            val builder =
                Request
                    .Builder()
                    .url("${config.bumblebeeUrl.trimEnd('/')}/api/android/integrity-nonce")
            for ((k, v) in headers) builder.header(k, v)
            httpClient.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(logTag, "Nonce request failed with HTTP ${response.code}")
                    return null
                }
                // getString throws JSONException when "nonce" is missing, and the catch below
                // turns that into null.
                JSONObject(response.body?.string().orEmpty()).getString("nonce")
            }
        } catch (e: Exception) {
            Log.e(logTag, "Nonce request exception", e)
            null
        }
    }

    /**
     * Returns true only for a 2xx reply. The body of the reply is not read.
     */
    private fun submitIntegrityToken(
        token: String,
        nonce: String,
    ): Boolean {
        if (!isNetworkAvailable()) {
            Log.d(logTag, "Network unavailable, skipping integrity submission")
            return false
        }
        return try {
            val json =
                JSONObject().apply {
                    put("token", token)
                    put("nonce", nonce)
                }
            val builder =
                Request
                    .Builder()
                    .url("${config.bumblebeeUrl.trimEnd('/')}/api/android/integrity")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
            for ((k, v) in headers) builder.header(k, v)
            httpClient.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(logTag, "Integrity submission failed with HTTP ${response.code}")
                    return false
                }
                Log.i(logTag, "Integrity token accepted")
                true
            }
        } catch (e: Exception) {
            Log.e(logTag, "Integrity submission exception", e)
            false
        }
    }

    /**
     * Posts an empty body labelled as JSON. Failures are only logged and never change the caller's
     * outcome.
     */
    private fun reportQuotaExceeded() {
        if (!isNetworkAvailable()) {
            Log.d(logTag, "Network unavailable, skipping quota report")
            return
        }
        try {
            val builder =
                Request
                    .Builder()
                    .url("${config.bumblebeeUrl.trimEnd('/')}/api/android/integrity-quota-exceeded")
                    .post("".toRequestBody("application/json".toMediaType()))

            for ((k, v) in headers) builder.header(k, v)

            httpClient.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(logTag, "Quota report failed with HTTP ${response.code}")
                } else {
                    Log.d(logTag, "Quota report accepted")
                }
            }
        } catch (e: Exception) {
            Log.w(logTag, "Quota report exception", e)
        }
    }

    /**
     * Example with the default interval of 600000: a token stored 599999 ms ago is returned and
     * one stored 600000 ms ago is not. A stored-at time later than now gives a negative age, so
     * the token is returned.
     */
    private fun loadCachedToken(validForMs: Long = config.integrityIntervalMs): String? {
        val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_INTEGRITY_TOKEN, null) ?: return null
        val storedAt = prefs.getLong(KEY_INTEGRITY_STORED_AT, 0L)
        // A token is returned for validForMs (by default integrityIntervalMs) after it was stored.
        // A missing stored-at time (0) makes it expired.
        return if (System.currentTimeMillis() - storedAt < validForMs) token else null
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next loadCachedToken already sees the new token and time.
     */
    private fun cacheToken(token: String) {
        application
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_INTEGRITY_TOKEN, token)
            .putLong(KEY_INTEGRITY_STORED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes both keys in one edit, so sessionCookie sees either both new values or neither.
     */
    private fun cacheSession(
        jti: String,
        jwt: String,
    ) {
        application
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SESSION_JTI, jti)
            .putString(KEY_SESSION_JWT, jwt)
            .apply()
    }

    /** Internal result of a single Play Integrity token request attempt. */
    private sealed interface TokenResult {
        data class Success(
            val token: String,
        ) : TokenResult

        object QuotaExceeded : TokenResult

        /**
         * Also stands for a timed-out request and is the default before a listener reports.
         */
        object TransientFailure : TokenResult
    }

    companion object {
        /**
         * All of the keys below are stored in this one preferences file.
         */
        private const val PREFS_NAME = "evdanex_protect"
        private const val COOKIE_NAME = "evdanex_session"
        private const val KEY_INTEGRITY_TOKEN = "integrity_token"
        private const val KEY_INTEGRITY_STORED_AT = "integrity_stored_at"
        private const val KEY_SESSION_JTI = "session_jti"
        private const val KEY_SESSION_JWT = "session_jwt"

        /**
         * Base ceiling for jittered exponential backoff, in ms. The actual
         * delay is drawn uniformly from `[0, min(base * 2^attempt, max)]`.
         */
        private const val INTEGRITY_BASE_BACKOFF_MS = 100L

        /** Hard cap on any single backoff delay, in ms. */
        private const val INTEGRITY_MAX_BACKOFF_MS = 1000L

        /** Number of retries after the initial attempt (total = MAX_RETRIES + 1). */
        private const val INTEGRITY_MAX_RETRIES = 5
    }
}
