package io.evdanex.protect

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.print.PrintDocumentAdapter
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URL

/**
 * A WebView wrapper that sends sdk.headers with its requests.
 *
 * How header injection works:
 *   [WebView.loadUrl] navigations run once the SDK session is ready; the session cookie
 *   is written into the cookie jar for the target host and the headers are attached
 *   to the navigation directly.
 *
 *   In-page fetch and XHR are patched at the JavaScript level via
 *   [WebView.evaluateJavascript] injected on [android.webkit.WebViewClient.onPageStarted]
 *   for pages whose origin was loaded through [loadUrl].
 *
 * What IS covered:
 *   - Navigations started through [loadUrl].
 *   - In-page `fetch()` and `XMLHttpRequest` calls to the page's own origin, on pages from origins
 *     loaded through [loadUrl].
 *
 * What is NOT covered:
 *   - Resource loads like `<link rel="stylesheet">`, `<script>` and `<img>`.
 *   - `<form action="..." method="POST">` navigations
 */
class EvdanexProtectWebview private constructor(
   private val delegate: WebView,
   private val sdk: EvdanexProtect,
) : WebView(delegate.context) {
   /**
    * Starts as a plain WebViewClient so WrappedClient has something to forward to before any
    * client is set.
    */
   private var userClient: WebViewClient = WebViewClient()
   /**
    * Synchronized because loadUrl may run on a different thread from the client callbacks that
    * read the set.
    */
   private val loadedOrigins: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf<String>())

   init {
      delegate.webViewClient = WrappedClient()
   }

   /**
    * Setting webViewClient directly on this view replaces WrappedClient and stops the script
    * injection.
    */
   val webView: WebView get() = delegate

   /**
    * Waits for the SDK session, syncs the session cookie, then loads the URL
    * on the delegate with the SDK headers added.
    */
   override fun loadUrl(url: String) {
      // The origin is recorded before waiting for the session, so it is already in the set when
      // onPageStarted fires for this navigation.
      originOf(url)?.let { loadedOrigins.add(it) }
      sdk.runAfterSession {
          syncSessionCookieForUrl(url)
         // The session callback's thread is not fixed here, and WebView calls belong on the view's
         // own thread, so the load is posted to the delegate.
         delegate.post{ delegate.loadUrl(url, buildHeaders())}
      }
   }
   override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
      originOf(url)?.let { loadedOrigins.add(it) }
      sdk.runAfterSession {
          syncSessionCookieForUrl(url)
         delegate.post {
            // With Map plus, the right side wins on duplicate keys, so an SDK header replaces a
            // caller header of the same name.
            delegate.loadUrl(url, additionalHttpHeaders + buildHeaders())
         }
      }
   }
   /**
    * loadData, loadDataWithBaseURL and postUrl skip the session wait, the cookie and the SDK
    * headers.
    */
   override fun loadData(data: String, mimeType: String?, encoding: String?) { delegate.loadData(data, mimeType, encoding) }
   override fun loadDataWithBaseURL(
      baseUrl: String?,
      data: String,
      mimeType: String?,
      encoding: String?,
      historyUrl: String?,
   ) { delegate.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl) }
   override fun postUrl(url: String, postData: ByteArray) { delegate.postUrl(url, postData) }
   override fun reload() { delegate.reload() }
   override fun stopLoading() { delegate.stopLoading() }

   /** Useful values needed for state on the webview */
   override fun getUrl(): String? = delegate.url
   override fun getTitle(): String? = delegate.title
   override fun getProgress(): Int = delegate.progress
   override fun canGoBack(): Boolean = delegate.canGoBack()
   override fun canGoForward(): Boolean = delegate.canGoForward()
   override fun goBack() { delegate.goBack() }
   override fun goForward() { delegate.goForward() }
   override fun goBackOrForward(steps: Int) { delegate.goBackOrForward(steps) }
   override fun copyBackForwardList(): WebBackForwardList = delegate.copyBackForwardList()
   override fun getContentHeight(): Int = delegate.contentHeight

   /** Webview configs */
   override fun clearCache(includeDiskFiles: Boolean) { delegate.clearCache(includeDiskFiles) }
   override fun clearHistory() { delegate.clearHistory() }
   override fun clearFormData() { delegate.clearFormData() }
   override fun clearSslPreferences() { delegate.clearSslPreferences() }

   /** Hook setters so user code that swaps clients still works. */
   override fun setWebViewClient(client: WebViewClient) {
      userClient = client
      // A fresh WrappedClient is installed instead of the user's client so that injection keeps
      // working; the user's client is only reached through it.
      delegate.webViewClient = WrappedClient()
   }
   override fun setWebChromeClient(client: WebChromeClient?) { delegate.webChromeClient = client }

   override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
      delegate.evaluateJavascript(script, resultCallback)
   }

   override fun addJavascriptInterface(obj: Any, name: String) {
      delegate.addJavascriptInterface(obj, name)
   }

   override fun removeJavascriptInterface(name: String) {
      delegate.removeJavascriptInterface(name)
   }
   override fun postWebMessage(message: WebMessage, targetOrigin: Uri) {
      delegate.postWebMessage(message, targetOrigin)
   }

   override fun getSettings(): WebSettings = delegate.settings

   override fun setFindListener(listener: FindListener?) {
      delegate.setFindListener(listener)
   }

   override fun findAllAsync(find: String) { delegate.findAllAsync(find) }
   override fun findNext(forward: Boolean) { delegate.findNext(forward) }
   override fun clearMatches() { delegate.clearMatches() }

   override fun zoomIn(): Boolean = delegate.zoomIn()
   override fun zoomOut(): Boolean = delegate.zoomOut()

   override fun saveWebArchive(filename: String) { delegate.saveWebArchive(filename) }
   override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) {
      delegate.saveWebArchive(basename, autoname, callback)
   }
   override fun createPrintDocumentAdapter(jobName: String): PrintDocumentAdapter = delegate.createPrintDocumentAdapter(jobName)

   override fun setNetworkAvailable(networkUp: Boolean) { delegate.setNetworkAvailable(networkUp) }
   override fun onResume() { delegate.onResume() }
   override fun onPause() { delegate.onPause() }
   override fun destroy() { delegate.destroy(); super.destroy() }

    /** SDK headers plus the cached integrity token (empty if none). */
   private fun buildHeaders(): Map<String, String> {
      val headers = sdk.headers.toMutableMap()
      // The token header is always sent, as an empty string when no token is cached. It is read
      // again on every load, so each load gets the current value.
      headers["x-evdanex-android-integrity-token"] = sdk.cachedIntegrityToken().orEmpty()
      return headers
   }

   /**
    * Writes the SDK session cookie into WebKit's cookie jar for the host of the URL.
    * Does nothing if there is no session cookie or the URL has no host.
    */
   private fun syncSessionCookieForUrl(url: String) {
      val cookie = sdk.sessionCookie ?: return
      // A malformed URL or one without a host skips the cookie; the load itself still goes ahead.
      val host = runCatching { URL(url).host }
         .getOrNull()
         ?.takeIf { it.isNotEmpty() }
         ?: return

      CookieManager.getInstance().apply {
         // The cookie is always set against an https URL for the host, whatever scheme the loaded
         // URL has.
         setCookie("https://$host", cookie)
         flush()
      }
   }

    /* Script that patches window.fetch and XMLHttpRequest to add the SDK headers. */
   private fun buildInjectScript(): String {
      val headers = sdk.headers.toMutableMap()
      headers["x-evdanex-android-integrity-token"] = sdk.cachedIntegrityToken().orEmpty()
      val headersJs = headers.entries.joinToString(", ") {
         "${jsString(it.key)}: ${jsString(it.value)}"
      }
      // Header values are fixed when the script is built at page start; a token refreshed later
      // reaches only the next page. Only requests to the page's own origin get them. The page's
      // init and Headers are copied, not changed; a Request's own headers are kept. A Headers
      // object gets the values appended, while a plain object has SDK keys override same-named
      // page keys.
      return """
            (function() {
                var h = {$headersJs};
                function sameOrigin(url) { return new URL(url, location.href).origin === location.origin; }
                var origFetch = window.fetch;
                if (origFetch) {
                    window.fetch = function(resource, init) {
                        if (!sameOrigin(resource instanceof Request ? resource.url : resource)) return origFetch.call(this, resource, init);
                        init = Object.assign({}, init);
                        if (!init.headers && resource instanceof Request) init.headers = resource.headers;
                        if (init.headers instanceof Headers) {
                            init.headers = new Headers(init.headers);
                            Object.keys(h).forEach(function(k) { init.headers.append(k, h[k]); });
                        } else {
                            init.headers = Object.assign({}, init.headers, h);
                        }
                        return origFetch.call(this, resource, init);
                    };
                }
                var origOpen = XMLHttpRequest.prototype.open;
                XMLHttpRequest.prototype.open = function(method, url) {
                    this.evdanexSameOrigin = sameOrigin(url);
                    return origOpen.apply(this, arguments);
                };
                var origSend = XMLHttpRequest.prototype.send;
                XMLHttpRequest.prototype.send = function(body) {
                    var self = this;
                    if (self.evdanexSameOrigin) Object.keys(h).forEach(function(k) { self.setRequestHeader(k, h[k]); });
                    return origSend.apply(this, arguments);
                };
            })();
        """.trimIndent()
   }

   /** Scheme, host and port of the URL, or null if it has no host. */
   private fun originOf(url: String): String? {
      val parsed = runCatching { URL(url) }.getOrNull() ?: return null
      val host = parsed.host?.takeIf { it.isNotEmpty() } ?: return null
      val port = if (parsed.port == -1) parsed.defaultPort else parsed.port
      return "${parsed.protocol.lowercase()}://${host.lowercase()}:$port"
   }

   /** Quotes a value as a JavaScript string literal. */
   private fun jsString(value: String): String {
      // Backslashes are escaped first so the backslashes added by later replacements are not
      // doubled.
      val escaped = value
         .replace("\\", "\\\\")
         .replace("\"", "\\\"")
         .replace("\n", "\\n")
         .replace("\r", "\\r")
         .replace("\u2028", "\\u2028")
         .replace("\u2029", "\\u2029")
      return "\"$escaped\""
   }

   private inner class WrappedClient : WebViewClient() {
      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
         // The user client runs first, so it sees the page start before the script is injected.
         // Callbacks not overridden in this class never reach userClient.
         userClient.onPageStarted(view, url, favicon)
         val origin = originOf(url)
         // Only origins that went through loadUrl get the script; links to any other origin load
         // without it.
         if (origin != null && loadedOrigins.contains(origin)) {
            view.evaluateJavascript(buildInjectScript(), null)
         }
      }

      override fun onPageFinished(view: WebView, url: String) {
         userClient.onPageFinished(view, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
         return userClient.shouldOverrideUrlLoading(view, request)
      }

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
         return userClient.shouldInterceptRequest(view, request)
      }

      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
         userClient.onReceivedError(view, request, error)
      }

      override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
         userClient.onReceivedSslError(view, handler, error)
      }
   }

   companion object {
      /** Wrap an existing WebView. */
      @JvmStatic
      fun wrap(webView: WebView, sdk: EvdanexProtect): EvdanexProtectWebview = EvdanexProtectWebview(webView, sdk)
   }

}
