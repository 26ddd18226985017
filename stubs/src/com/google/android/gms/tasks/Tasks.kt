// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks): blocks a worker thread until a
// Task ends, as the real await does; on the main thread it throws, as the real one does.
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

object Tasks {
    @JvmStatic
    fun <TResult> await(task: Task<TResult>): TResult {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
        val done = CountDownLatch(1)
        task.addOnCompleteListener { done.countDown() }
        done.await()
        task.exception?.let { throw ExecutionException(it) }
        return task.result
    }
}
