/*
 * Stand-in for the error codes of Google's Play Integrity API (com.google.android.play:integrity),
 * part of the stand-in in stubs/play-integrity. Only the code that the library checks.
 */
package com.google.android.play.core.integrity.model

object IntegrityErrorCode {
    const val TOO_MANY_REQUESTS = -8
}
