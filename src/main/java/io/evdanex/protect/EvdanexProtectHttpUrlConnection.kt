/*
 * Wraps a platform HttpURLConnection and forwards every call to it, adding the SDK's headers,
 * integrity token and session cookie just before the request goes out. Calls that send the request
 * or read the response (connect, the input and output streams, the response code and message,
 * response headers and content metadata) first run injectHeadersOnce. That method blocks on
 * sdk.awaitSession and then writes to the delegate. Setters for method, timeouts, caching,
 * streaming mode and request properties pass straight through without injecting, so callers should
 * make them before the first sending or reading call.
 */
package io.evdanex.protect

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * An [HttpURLConnection] wrapper that injects Evdanex headers once, before the request is sent.
 *
 * Obtained via [EvdanexProtectHttpUrlConnection.open].
 */
public class EvdanexProtectHttpUrlConnection private constructor(
    private val delegate: HttpURLConnection,
    private val sdk: EvdanexProtect,
) : HttpURLConnection(delegate.url) {

    /**
     * Guards injection so repeated accessor calls after the first do not wait on the session again
     * or duplicate the appended Cookie header.
     */
    private var headersInjected = false

    private fun injectHeadersOnce() {
        if (headersInjected) return
        // Set before the session wait and header writes, so a later call skips injection even if
        // this first attempt threw.
        headersInjected = true
        // Wait for the session before adding the headers and the session cookie
        sdk.awaitSession()
        // setRequestProperty replaces any value the caller already set under the same key, so the
        // SDK's header values take precedence.
        for ((key, value) in sdk.headers) {
            delegate.setRequestProperty(key, value)
        }
        // This header is always sent; it carries an empty string when no token is cached.
        delegate.setRequestProperty("x-evdanex-android-integrity-token", sdk.cachedIntegrityToken() ?: "")
        // addRequestProperty appends, so Cookie values the caller set earlier are kept alongside
        // the session cookie.
        sdk.sessionCookie?.let { delegate.addRequestProperty("Cookie", it) }
    }

    /**
     * True if the server returned 403 with `x-evdanex-decision: block`.
     */
    public val isBlocked: Boolean get() = try {
        // Reading the response code injects headers and sends the request if needed; any
        // exception, such as an IOException, makes the result false. The header must equal "block"
        // exactly.
        getResponseCode() == HTTP_FORBIDDEN && delegate.getHeaderField("x-evdanex-decision") == "block"
    } catch (_: Exception) { false }

    /**
     * Headers must reach the delegate before it connects, because request properties cannot be
     * changed once the connection is open.
     */
    @Throws(IOException::class)
    override fun connect() { injectHeadersOnce(); delegate.connect() }
    override fun disconnect() { delegate.disconnect() }
    override fun usingProxy(): Boolean = delegate.usingProxy()

    override fun getInputStream(): InputStream { injectHeadersOnce(); return delegate.inputStream }
    override fun getOutputStream(): OutputStream { injectHeadersOnce(); return delegate.outputStream }
    /**
     * Not injecting here: an error stream exists only after a response, by which point injection
     * has already run.
     */
    override fun getErrorStream(): InputStream? = delegate.errorStream
    @Throws(IOException::class)
    override fun getResponseCode(): Int { injectHeadersOnce(); return delegate.responseCode }
    @Throws(IOException::class)
    override fun getResponseMessage(): String { injectHeadersOnce(); return delegate.responseMessage ?: "" }
    override fun getHeaderField(name: String): String? { injectHeadersOnce(); return delegate.getHeaderField(name) }
    override fun getHeaderField(n: Int): String? { injectHeadersOnce(); return delegate.getHeaderField(n) }
    override fun getHeaderFieldKey(n: Int): String? { injectHeadersOnce(); return delegate.getHeaderFieldKey(n) }
    override fun getHeaderFields(): Map<String, List<String>> { injectHeadersOnce(); return delegate.headerFields }
    /**
     * Request-configuration accessors do not inject, so they can be used freely before the request
     * starts.
     */
    override fun getRequestMethod(): String = delegate.requestMethod
    override fun setRequestMethod(method: String) { delegate.requestMethod = method }
    override fun setDoOutput(doOutput: Boolean) { delegate.doOutput = doOutput }
    override fun setDoInput(doInput: Boolean) { delegate.doInput = doInput }
    override fun getDoOutput(): Boolean = delegate.doOutput
    override fun getDoInput(): Boolean = delegate.doInput
    /**
     * Called after injection with an SDK header name, this overwrites the injected value.
     */
    override fun setRequestProperty(key: String, value: String) { delegate.setRequestProperty(key, value) }
    override fun addRequestProperty(key: String, value: String) { delegate.addRequestProperty(key, value) }
    override fun getRequestProperty(key: String): String? = delegate.getRequestProperty(key)
    override fun getRequestProperties(): Map<String, List<String>> = delegate.requestProperties
    override fun setInstanceFollowRedirects(followRedirects: Boolean) { delegate.instanceFollowRedirects = followRedirects }
    override fun getInstanceFollowRedirects(): Boolean = delegate.instanceFollowRedirects
    override fun setUseCaches(useCaches: Boolean) { delegate.useCaches = useCaches }
    override fun getUseCaches(): Boolean = delegate.useCaches
    override fun setIfModifiedSince(ifModifiedSince: Long) { delegate.ifModifiedSince = ifModifiedSince }
    override fun getIfModifiedSince(): Long = delegate.ifModifiedSince
    override fun setChunkedStreamingMode(chunkLength: Int) { delegate.setChunkedStreamingMode(chunkLength) }
    override fun setFixedLengthStreamingMode(contentLength: Int) { delegate.setFixedLengthStreamingMode(contentLength) }
    override fun setFixedLengthStreamingMode(contentLength: Long) { delegate.setFixedLengthStreamingMode(contentLength) }
    override fun setConnectTimeout(timeout: Int) { delegate.connectTimeout = timeout }
    override fun setReadTimeout(timeout: Int) { delegate.readTimeout = timeout }
    override fun getConnectTimeout(): Int = delegate.connectTimeout
    override fun getReadTimeout(): Int = delegate.readTimeout
    override fun getContentType(): String? { injectHeadersOnce(); return delegate.contentType }
    override fun getContentLength(): Int { injectHeadersOnce(); return delegate.contentLength }
    override fun getContentLengthLong(): Long { injectHeadersOnce(); return delegate.contentLengthLong }

    public companion object {
        /**
         * Open a connection to [url] using [sdk]'s protection.
         */
        public fun open(url: URL, sdk: EvdanexProtect): EvdanexProtectHttpUrlConnection {
            // The cast throws ClassCastException when the URL scheme does not yield an HTTP
            // connection, for example a file URL.
            val delegate = url.openConnection() as HttpURLConnection
            return EvdanexProtectHttpUrlConnection(delegate, sdk)
        }
    }
}
