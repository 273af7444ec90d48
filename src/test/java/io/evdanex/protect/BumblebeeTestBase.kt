/*
 * Gives each Robolectric test a new Bumblebee server on a loopback port and shuts it down
 * afterwards. It also clears any forced Play Integrity failure, so no server or failure state
 * carries into the next test. Subclasses use config() to build an EvdanexProtectConfig aimed at
 * that server, setOnline() to give the shadow network internet, and waitFor() to block on
 * asynchronous work. waitFor() keeps the main looper running so posted callbacks fire. config()
 * needs the @Before step to have run, since it reads bumblebee.url.
 */
package io.evdanex.protect

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.android.play.core.integrity.IntegrityManagerFactory
import io.evdanex.bumblebee.Bumblebee
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the Bumblebee stand-in for each test; the app creates [EvdanexProtect] as in the README. */
@RunWith(RobolectricTestRunner::class)
abstract class BumblebeeTestBase {
    protected lateinit var bumblebee: Bumblebee
    protected val application: Application get() = RuntimeEnvironment.getApplication()
    protected val connectivityManager: ConnectivityManager
        get() = application.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun startBumblebee() {
        // A new server per test starts with no sessions, nonces, accepted tokens or quota reports.
        bumblebee = Bumblebee(SITE_KEY, PROJECT_NUMBER)
    }

    @After
    fun stopBumblebee() {
        bumblebee.close()
        // failWith stores its code in a static field of IntegrityManagerFactory that outlives the
        // test, so null is restored here.
        IntegrityManagerFactory.failWith(null)
    }

    /** A config for the stand-in; failed integrity checks wait for onAvailable, not the timer. */
    protected fun config(
        siteKey: String = SITE_KEY,
        projectNumber: Long = PROJECT_NUMBER,
        integrityIntervalMs: Long = 86_400_000,
    ): EvdanexProtectConfig =
        EvdanexProtectConfig.Builder(siteKey)
            .bumblebeeUrl(bumblebee.url)
            .gcloudProjectNumber(projectNumber)
            .integrityIntervalMs(integrityIntervalMs)
            .integrityRetryIntervalMs(3_600_000)
            .build()

    protected fun setOnline() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Only the capabilities of the active network change and no callback is fired, which is
        // why tests that need onAvailable call it themselves.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /** Polls [condition], running the main looper, for up to 15 s. */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Throws IllegalStateException once 15 s have passed without the condition holding.
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // Runs tasks posted to the main looper, and the sleep gives background threads time to
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        const val SITE_KEY = "site-key"
        const val PROJECT_NUMBER = 1234L
    }
}
