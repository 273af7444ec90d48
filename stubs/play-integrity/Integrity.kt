/*
 * Stand-in for Google's Play Integrity API (com.google.android.play:integrity): the attestation
 * that the Play Store gives on a device is not rebuilt here. Each request is answered with a token
 * computed from it, carrying its nonce and cloud project number, so that a server can check a
 * submitted token against the nonce it issued. Only a test's own call to [IntegrityManagerFactory.failWith]
 * makes it fail instead, with an [IntegrityServiceException] of the given error code.
 */
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.util.Base64

object IntegrityManagerFactory {
    @Volatile
    internal var failureErrorCode: Int? = null

    fun create(context: Context): IntegrityManager = IntegrityManager()

    /** Makes every later request fail with [errorCode]; null makes them succeed again. */
    fun failWith(errorCode: Int?) {
        failureErrorCode = errorCode
    }
}

class IntegrityManager internal constructor() {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        IntegrityManagerFactory.failureErrorCode?.let { return Task(null, IntegrityServiceException(it)) }
        val claims = JSONObject().put("nonce", request.nonce).put("cloudProjectNumber", request.cloudProjectNumber)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())
        return Task(IntegrityTokenResponse(token), null)
    }
}

class IntegrityTokenRequest private constructor(
    internal val nonce: String?,
    internal val cloudProjectNumber: Long?,
) {
    class Builder internal constructor() {
        private var nonce: String? = null
        private var cloudProjectNumber: Long? = null

        fun setNonce(nonce: String): Builder = apply { this.nonce = nonce }

        fun setCloudProjectNumber(cloudProjectNumber: Long): Builder = apply { this.cloudProjectNumber = cloudProjectNumber }

        fun build(): IntegrityTokenRequest = IntegrityTokenRequest(nonce, cloudProjectNumber)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}

class IntegrityTokenResponse internal constructor(
    private val token: String,
) {
    fun token(): String = token
}

class IntegrityServiceException internal constructor(
    val errorCode: Int,
) : Exception("Integrity API error ($errorCode)")
