/*
 * Stand-in for the Task of Google Play services (com.google.android.gms:play-services-tasks), which
 * comes with the Play Integrity client that stubs/play-integrity replaces. Only the members that
 * the library calls: a finished task whose listeners are called at once on the caller's thread.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(
    private val result: T?,
    private val exception: Exception?,
) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        apply { if (exception == null) listener.onSuccess(result as T) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }
}
