/*
 * Debounces SearchView text changes. Each change cancels the previous pending coroutine and starts
 * a new one, which waits debouncePeriod milliseconds before passing the text to
 * onDebouncingQueryTextChange. The listener observes the given lifecycle, so the pending job is
 * cancelled on ON_DESTROY.
 */
package co.oblatia.android.helper

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebouncingQueryTextListener(
    lifecycle: Lifecycle,
    private val onDebouncingQueryTextChange: (String) -> Unit,
   private val onDebouncingQueryTextSubmit: (String) -> Unit,
) : SearchView.OnQueryTextListener, LifecycleObserver {

    private var searchJob: Job? = null
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    var debouncePeriod: Long = 500L

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun destroy() {
        searchJob?.cancel()
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }
    override fun onQueryTextChange(newText: String?): Boolean {
        // Cancel the pending search so only the last text after the debounce period is delivered
        searchJob?.cancel()
        searchJob = coroutineScope.launch {
            // A null newText starts a job that does nothing, but the earlier job has still been
            // cancelled.
            newText?.let {
                    delay(debouncePeriod)
                    onDebouncingQueryTextChange.invoke(newText)
                }
            }

        // Returning false lets the SearchView carry on with its default handling, such as showing
        // suggestions.
        return false
    }
}
