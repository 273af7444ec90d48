/*
 * Robolectric tests of EvdanexProtect against the local Bumblebee server. They cover session
 * creation, retrying while offline, and caching and refreshing the integrity token. They also
 * cover the integrity failures: a quota error, a refused token and no network. Results are read
 * from server state (sessions, acceptedTokens, quotaReports), from the SDK's cached values and
 * from log lines under the tag EvdanexProtect. Because the work runs asynchronously, checks poll
 * with waitFor.
 */
package io.evdanex.protect

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.model.IntegrityErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class EvdanexProtectTest : BumblebeeTestBase() {
    @Test
    fun awaitSessionStoresTheIssuedSession() {
        setOnline()
        val sdk = EvdanexProtect(application, config())
        sdk.awaitSession()
        // single() fails if init ran more than once. The cookie format jti|jwt is the one the
        // server's hasSession splits on.
        val (jti, jwt) = bumblebee.sessions.entries.single().toPair()
        assertEquals("evdanex_session=$jti|$jwt", sdk.sessionCookie)
    }

    @Test
    fun initIsRetriedUntilTheDeviceIsOnline() {
        val sdk = EvdanexProtect(application, config())
        // While offline, the 100 ms wait is expected to end without a session. After setOnline,
        // the SDK must retry on its own, and exactly one session may result.
        sdk.awaitSession(timeoutMs = 100)
        assertNull(sdk.sessionCookie)
        setOnline()
        sdk.awaitSession(timeoutMs = 10_000)
        assertEquals(1, bumblebee.sessions.size)
    }

    @Test
    fun cachesTheAcceptedIntegrityToken() {
        setOnline()
        val sdk = EvdanexProtect(application, config())
        waitFor { sdk.cachedIntegrityToken() != null }
        assertEquals(bumblebee.acceptedTokens.values.single(), sdk.cachedIntegrityToken())
    }

    @Test
    fun tokenIsRefreshedBeforeItExpires() {
        setOnline()
        // Each accepted token is keyed by a fresh nonce, so a second entry means a second full
        // nonce and token round. It must arrive within 3 000 ms of the first to count as refreshed
        // before the interval ends.
        EvdanexProtect(application, config(integrityIntervalMs = 3_000))
        waitFor { bumblebee.acceptedTokens.size == 1 }
        val firstAcceptedAt = System.currentTimeMillis()
        waitFor { bumblebee.acceptedTokens.size == 2 }
        assertTrue(System.currentTimeMillis() - firstAcceptedAt < 3_000)
    }

    @Test
    fun quotaErrorIsReportedAndNoTokenCached() {
        setOnline()
        // Every token request now fails with the quota code. The SDK is expected to report to the
        // quota endpoint once and cache nothing.
        IntegrityManagerFactory.failWith(IntegrityErrorCode.TOO_MANY_REQUESTS)
        val sdk = EvdanexProtect(application, config())
        waitFor { bumblebee.quotaReports.get() == 1 }
        assertNull(sdk.cachedIntegrityToken())
    }

    @Test
    fun refusedTokenIsNotCached() {
        setOnline()
        // The stand-in serves another cloud project, so it refuses the token.
        val sdk = EvdanexProtect(application, config(projectNumber = 99))
        // The server compares the cloudProjectNumber in the token claims with 1234, so 99 is
        // blocked with 403.
        waitFor { logged("Integrity token submission failed, skipping integrity check") }
        assertNull(sdk.cachedIntegrityToken())
        assertTrue(bumblebee.acceptedTokens.isEmpty())
    }

    @Test
    fun offlineDeviceGetsItsTokenWhenTheNetworkComesBack() {
        val sdk = EvdanexProtect(application, config())
        waitFor { logged("Network unavailable, skipping integrity check") }
        setOnline()
        // Invokes the SDK's registered callbacks by hand. The SDK must therefore have registered
        // one while offline for the token to arrive.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        waitFor { sdk.cachedIntegrityToken() != null }
        assertEquals(bumblebee.acceptedTokens.values.single(), sdk.cachedIntegrityToken())
    }

    /**
     * Matches the whole message exactly, not a substring.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("EvdanexProtect").any { it.msg == message }
}
