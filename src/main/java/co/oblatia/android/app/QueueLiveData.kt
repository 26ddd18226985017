package co.oblatia.android.app

import androidx.lifecycle.MutableLiveData
import java.util.LinkedList
import java.util.Queue

// This ensures that it is guaranteed that all updates are notified to an observer,
// even when done on background thread.
class QueueLiveData<T> : MutableLiveData<T>() {
    /**
     * Holds values that are waiting to be sent to observers.
     */
    private val queuedValues: Queue<T> = LinkedList()

    @Synchronized
    override fun postValue(value: T) {
        queuedValues.offer(value)
        super.postValue(value)
    }

    @Synchronized
    override fun setValue(value: T) {
        queuedValues.remove(value) //force a value change. Ensures observers are notified
        queuedValues.offer(value)
        // Drains every queued value in order, so values that postValue merged into one main-thread
        // dispatch still reach observers one by one.
        while (!queuedValues.isEmpty()) super.setValue(
            queuedValues.poll()
        )
    }
}
