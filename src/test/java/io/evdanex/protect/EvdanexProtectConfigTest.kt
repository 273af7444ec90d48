/*
 * Plain JUnit tests of EvdanexProtectConfig.Builder with no server or Robolectric. They cover the
 * default values, values that are set explicitly, and the two inputs that build() rejects.
 */
package io.evdanex.protect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class EvdanexProtectConfigTest {
    @Test
    fun buildsDefaultsAndSetValues() {
        // Only the site key and project number are given, so every other field shows its default.
        val defaults = EvdanexProtectConfig.Builder("key").gcloudProjectNumber(7).build()
        assertEquals("key", defaults.siteKey)
        assertNull(defaults.baseDomain)
        assertEquals("https://protect.evdanex.io", defaults.bumblebeeUrl)
        assertEquals(7L, defaults.gcloudProjectNumber)
        assertEquals(86_400_000L, defaults.integrityIntervalMs)
        assertEquals(10_000L, defaults.integrityRetryIntervalMs)

        val set = EvdanexProtectConfig.Builder("key").gcloudProjectNumber(7)
            .baseDomain("example.com").bumblebeeUrl("http://localhost:1")
            .integrityIntervalMs(60_000).integrityRetryIntervalMs(500).build()
        assertEquals("example.com", set.baseDomain)
        assertEquals("http://localhost:1", set.bumblebeeUrl)
        assertEquals(60_000L, set.integrityIntervalMs)
        assertEquals(500L, set.integrityRetryIntervalMs)
    }

    @Test
    fun refusesBlankSiteKeyAndMissingProjectNumber() {
        // A site key of only whitespace is refused, so the check covers blank keys and not just
        // empty ones.
        assertThrows(IllegalArgumentException::class.java) { EvdanexProtectConfig.Builder(" ").gcloudProjectNumber(7).build() }
        // Leaving out gcloudProjectNumber makes build() throw; the number has no default.
        assertThrows(IllegalArgumentException::class.java) { EvdanexProtectConfig.Builder("key").build() }
    }
}
