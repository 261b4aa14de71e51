// Stand-in for Play services tasks (com.google.android.gms.tasks), which Maven Central does not
// serve; it carries the results of the ML Kit stand-in, which hands images on to tesseract.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/**
 * The result of asynchronous work, completed once. Each listener runs on the executor it was
 * added with; a listener added after completion still runs there.
 */
class Task<TResult> internal constructor() {
    private val lock = Any()
    private var complete = false
    private var result: TResult? = null
    private var exception: Exception? = null
    private val successListeners = mutableListOf<Pair<Executor, OnSuccessListener<in TResult>>>()
    private val failureListeners = mutableListOf<Pair<Executor, OnFailureListener>>()

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TResult>): Task<TResult> {
        synchronized(lock) {
            if (!complete) {
                successListeners += executor to listener
                return this
            }
        }
        if (exception == null) dispatchSuccess(executor, listener)
        return this
    }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> {
        synchronized(lock) {
            if (!complete) {
                failureListeners += executor to listener
                return this
            }
        }
        exception?.let { dispatchFailure(executor, listener, it) }
        return this
    }

    internal fun setResult(value: TResult) {
        synchronized(lock) {
            check(!complete) { "Task is already complete" }
            result = value
            complete = true
        }
        successListeners.forEach { (executor, listener) -> dispatchSuccess(executor, listener) }
        successListeners.clear()
        failureListeners.clear()
    }

    internal fun setException(error: Exception) {
        synchronized(lock) {
            check(!complete) { "Task is already complete" }
            exception = error
            complete = true
        }
        failureListeners.forEach { (executor, listener) -> dispatchFailure(executor, listener, error) }
        successListeners.clear()
        failureListeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatchSuccess(executor: Executor, listener: OnSuccessListener<in TResult>) {
        val value = result as TResult
        executor.execute { listener.onSuccess(value) }
    }

    private fun dispatchFailure(executor: Executor, listener: OnFailureListener, error: Exception) {
        executor.execute { listener.onFailure(error) }
    }
}
