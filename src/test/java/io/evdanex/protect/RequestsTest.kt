/*
 * Tests the OkHttp interceptor, the HttpURLConnection wrapper and the WebView wrapper against the
 * server's page path. That path returns 200 only when the request carries the site key, a valid
 * session cookie and an accepted integrity token; otherwise it returns 403. protectedSdk() waits
 * for an accepted token before any request is made. The script test runs the injected JavaScript
 * in a Node.js process, which needs node on the PATH. It swaps in fake fetch and XMLHttpRequest to
 * record which requests get SDK headers.
 */
package io.evdanex.protect

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.play.core.integrity.IntegrityManagerFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL

class RequestsTest : BumblebeeTestBase() {
    /**
     * Any path other than the four API paths counts as a protected page on the server.
     */
    private val page get() = "${bumblebee.url}/page"

    private fun protectedSdk(): EvdanexProtect {
        setOnline()
        // A cached token means the server has already accepted it, so page requests from this SDK
        // can pass.
        return EvdanexProtect(application, config()).also { sdk -> waitFor { sdk.cachedIntegrityToken() != null } }
    }

    @Test
    fun okHttpInterceptorAddsSiteKeyTokenAndSessionWithTheCurrentConfig() {
        val sdk = protectedSdk()
        var sentSiteKey: String? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(EvdanexProtectOkHttp(sdk))
            .addNetworkInterceptor { chain -> chain.proceed(chain.request().also { sentSiteKey = it.header("x-evdanex-site-key") }) }
            .build()
        fun get(client: OkHttpClient) = client.newCall(Request.Builder().url(page).build()).execute().use { it.code }

        assertEquals(200, get(client))
        // Without the interceptor there is no site key header, so the server blocks at its first
        // check.
        assertEquals(403, get(OkHttpClient()))
        // The interceptor is expected to read sdk.config on each request. The reply to the next
        // call is ignored, because the server refuses "other-key" and only the sent header is
        // checked.
        sdk.config = config(siteKey = "other-key")
        get(client)
        assertEquals("other-key", sentSiteKey)
    }

    @Test
    fun httpUrlConnectionPassesWithTheSdk() {
        val sdk = protectedSdk()
        val connection = EvdanexProtectHttpUrlConnection.open(URL(page), sdk)
        connection.setRequestProperty("Accept", "text/plain")
        // Properties the caller sets must still be readable through the wrapper.
        assertEquals("text/plain", connection.getRequestProperty("Accept"))
        assertFalse(connection.isBlocked)
        assertEquals(200, connection.responseCode)
        assertEquals("OK", EvdanexProtectHttpUrlConnection.open(URL(page), sdk).responseMessage)
    }

    @Test
    fun httpUrlConnectionIsBlockedWhenTheIntegrityCheckFails() {
        setOnline()
        // Any code set here makes every token request fail, so no token is accepted and the
        // connection must report itself blocked.
        IntegrityManagerFactory.failWith(-100)
        val connection = EvdanexProtectHttpUrlConnection.open(URL(page), EvdanexProtect(application, config()))
        assertTrue(connection.isBlocked)
        assertEquals(403, connection.responseCode)
    }

    @Test
    fun webViewLoadsWithHeadersAndSessionCookie() {
        val sdk = protectedSdk()
        val webView = attachedWebView()
        EvdanexProtectWebview.wrap(webView, sdk).loadUrl(page)
        // The load is awaited because it may be posted rather than done at once.
        waitFor { shadowOf(webView).lastLoadedUrl == page }

        val headers = shadowOf(webView).lastAdditionalHttpHeaders
        assertEquals(SITE_KEY, headers["x-evdanex-site-key"])
        assertEquals(sdk.cachedIntegrityToken(), headers["x-evdanex-android-integrity-token"])
        // The session cookie must be stored in CookieManager for the page URL before the page
        // loads.
        assertEquals(sdk.sessionCookie, CookieManager.getInstance().getCookie(page))
    }

    @Test
    fun webViewInjectsTheScriptOnlyForLoadedOriginsAndKeepsItsWrapping() {
        val sdk = protectedSdk()
        val webView = attachedWebView()
        val wrapped = EvdanexProtectWebview.wrap(webView, sdk)
        wrapped.loadUrl(page)
        val started = mutableListOf<String>()
        val userClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                started += url
            }
        }
        wrapped.setWebViewClient(userClient)
        val client = shadowOf(webView).webViewClient
        // The wrapper installs its own client on the WebView. The started list below shows that it
        // still forwards onPageStarted to userClient.
        assertNotSame(userClient, client)

        client.onPageStarted(webView, "https://elsewhere.example/", null)
        // The origin differs from the server's, so no script is evaluated.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        client.onPageStarted(webView, page, null)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("\"x-evdanex-site-key\": \"$SITE_KEY\""))
        assertTrue(script.contains("\"x-evdanex-android-integrity-token\": \"${sdk.cachedIntegrityToken()}\""))
        assertEquals(listOf("https://elsewhere.example/", page), started)

        // Array.from on Headers yields [name, value] pairs sorted by lowercase name. join(';')
        // prints each pair as name,value, so authorization comes before the x-evdanex names.
        val sdkHeaders = "x-evdanex-android-integrity-token,${sdk.cachedIntegrityToken()};x-evdanex-site-key,$SITE_KEY"
        val sent = runInPage(
            script,
            """
            fetch(new Request('https://site.example/api', {headers: {authorization: 'Bearer x'}}));
            fetch('https://third.example/api');
            var xhr = new XMLHttpRequest(); xhr.open('GET', 'https://third.example/api'); xhr.send();
            xhr = new XMLHttpRequest(); xhr.open('GET', '/api'); xhr.send();
            """,
        )
        // Same-origin requests, including the relative /api resolved against location, get the SDK
        // headers. Requests to third.example get none and print an empty line.
        assertEquals(listOf("authorization,Bearer x;$sdkHeaders", "", "", sdkHeaders), sent)
    }

    /** Runs the script in Node.js on a page of https://site.example; gives the headers of each request sent. */
    private fun runInPage(script: String, calls: String): List<String> {
        // The fake fetch reads headers only from init. The first expected line therefore shows
        // that the script carries a Request's own headers into init.
        val setup = """
            global.window = globalThis;
            global.location = new URL('https://site.example/page');
            var sent = [];
            window.fetch = function(resource, init) { sent.push(new Headers((init || {}).headers)); };
            global.XMLHttpRequest = function() { this.headers = new Headers(); };
            XMLHttpRequest.prototype.open = function() {};
            XMLHttpRequest.prototype.setRequestHeader = function(k, v) { this.headers.append(k, v); };
            XMLHttpRequest.prototype.send = function() { sent.push(this.headers); };
            """
        val log = "sent.forEach(function(h) { console.log(Array.from(h).join(';')); });"
        // Stderr is merged into the output, so a script error adds lines and fails the list
        // comparison. readLines returns once node closes its output.
        val node = ProcessBuilder("node", "-e", setup + script + calls + log).redirectErrorStream(true).start()
        return node.inputStream.bufferedReader().readLines()
    }

    private fun attachedWebView(): WebView {
        // setup() drives the activity to resumed, and setContentView attaches the WebView to it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return WebView(activity).also(activity::setContentView)
    }
}
