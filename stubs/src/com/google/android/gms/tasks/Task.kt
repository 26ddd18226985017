// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the result of an operation
// that ends once, with a value or an exception. Listeners run on the main thread, also when added after
// the end, as in the real class.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

open class Task<TResult> {
    private var complete = false
    private var value: TResult? = null
    private var error: Exception? = null
    private val waiting = ArrayList<() -> Unit>()

    val isComplete: Boolean
        get() = complete

    val isSuccessful: Boolean
        get() = complete && error == null

    val exception: Exception?
        get() = error

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() {
            check(complete) { "Task is not yet complete" }
            // The task's exception is wrapped in a plain RuntimeException here and in getResult,
            // whereas the real Task throws RuntimeExecutionException, a RuntimeException subclass,
            // so a catch for that type never matches here.
            error?.let { throw RuntimeException(it) }
            return value as TResult
        }

    /** Gives the result, throwing the task's exception when it is of the given type. */
    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(exceptionType: Class<X>): TResult {
        check(complete) { "Task is not yet complete" }
        error?.let {
            if (exceptionType.isInstance(it)) throw exceptionType.cast(it)!!
            throw RuntimeException(it)
        }
        return value as TResult
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        whenDone { if (error == null) listener.onSuccess(value as TResult) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        whenDone { error?.let { listener.onFailure(it) } }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        whenDone { listener.onComplete(this) }
        return this
    }

    internal fun setResult(result: TResult) = finish(result, null)

    internal fun setException(e: Exception) = finish(null, e)

    private fun finish(result: TResult?, e: Exception?) {
        val toRun: List<() -> Unit>
        synchronized(this) {
            check(!complete) { "Task is already complete" }
            value = result
            error = e
            complete = true
            toRun = ArrayList(waiting)
            waiting.clear()
        }
        toRun.forEach { post(it) }
    }

    private fun whenDone(action: () -> Unit) {
        synchronized(this) {
            if (!complete) {
                waiting.add(action)
                return
            }
        }
        post(action)
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task<T>().apply { setResult(result) }

        fun <T> forException(e: Exception): Task<T> = Task<T>().apply { setException(e) }
    }
}
