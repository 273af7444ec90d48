package io.evdanex.protect

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that injects Evdanex headers into every request.
 *
 * ```kotlin
 * val client = OkHttpClient.Builder()
 *     .addInterceptor(EvdanexProtectOkHttp(protect))
 *     .build()
 * ```
 */
public class EvdanexProtectOkHttp(private val sdk: EvdanexProtect) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Wait for the session before adding the headers and the session cookie
        sdk.awaitSession()
        // header() replaces same-name headers on the request. Cookie is appended so existing
        // cookies stay.
        val request = chain.request().newBuilder().apply {
            sdk.headers.forEach { (name, value) -> header(name, value) }
            // Always present, empty when no integrity token is cached.
            header("x-evdanex-android-integrity-token", sdk.cachedIntegrityToken() ?: "")
            sdk.sessionCookie?.let { addHeader("Cookie", it) }
        }.build()
        return chain.proceed(request)
    }
}
