package io.evdanex.protect

/**
 * Configuration for [EvdanexProtect].
 *
 * @property siteKey         Site key; must not be blank.
 * @property baseDomain      Optional base domain override.
 * @property bumblebeeUrl    Base URL of the Bumblebee service.
 * @property gcloudProjectNumber  Google Cloud project number; must be set.
 * @property integrityIntervalMs  Interval between integrity token refreshes (ms).
 * @property integrityRetryIntervalMs  Interval between retries when a refresh attempt fails (ms).
 */
public class EvdanexProtectConfig private constructor(
    public val siteKey: String,
    public val baseDomain: String?,
    public val bumblebeeUrl: String,
    public val gcloudProjectNumber: Long,
    public val integrityIntervalMs: Long,
    public val integrityRetryIntervalMs: Long,
) {
    /**
     * The site key is only checked for blankness in build().
     */
    public class Builder(private val siteKey: String) {
        private var baseDomain: String? = null
        private var bumblebeeUrl: String = "https://protect.evdanex.io"
        /**
         * Stays null until set, and build() then fails with IllegalArgumentException.
         */
        private var gcloudProjectNumber: Long? = null
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private var integrityIntervalMs: Long = 86_400_000L // 24 hours
        private var integrityRetryIntervalMs: Long = 10_000L // 10 seconds

        public fun baseDomain(value: String): Builder = apply { baseDomain = value }
        public fun bumblebeeUrl(value: String): Builder = apply { bumblebeeUrl = value }
        public fun gcloudProjectNumber(value: Long): Builder = apply { gcloudProjectNumber = value }
        public fun integrityIntervalMs(value: Long): Builder = apply { integrityIntervalMs = value }
        public fun integrityRetryIntervalMs(value: Long): Builder = apply { integrityRetryIntervalMs = value }

        public fun build(): EvdanexProtectConfig {
            // Whitespace-only keys are rejected too, since isNotBlank treats them as blank.
            require(siteKey.isNotBlank()) { "siteKey must not be blank" }
            return EvdanexProtectConfig(
                siteKey = siteKey,
                baseDomain = baseDomain,
                bumblebeeUrl = bumblebeeUrl,
                gcloudProjectNumber = requireNotNull(gcloudProjectNumber) { "gcloudProjectNumber must be set" },
                integrityIntervalMs = integrityIntervalMs,
                integrityRetryIntervalMs = integrityRetryIntervalMs,
            )
        }
    }
}
