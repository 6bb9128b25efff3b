/*
 * The outcome of a data-layer call, set once, and its listeners. A failure listener, added before
 * or after the end, is handed over on the main looper as DispatchTask kind 20 when the task failed.
 */
package asynctasks

import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask

fun interface FailureListener {
    fun onFailure(e: Exception?)
}

fun interface CompleteListener {
    fun onComplete(task: PendingTask)
}

class ListenerEntry(val listener: Any) {
    val lock = Any()
}

class PendingTask {
    private var done = false
    private var result: Any? = null
    private var failure: Exception? = null
    private val failureListeners = mutableListOf<ListenerEntry>()

    fun result() = result

    fun failure() = failure

    fun setResult(value: Any?) = finish { result = value }

    fun setFailure(e: Exception) = finish { failure = e }

    fun addOnFailureListener(listener: FailureListener): PendingTask {
        val entry = ListenerEntry(listener)
        synchronized(this) {
            if (!done) {
                failureListeners.add(entry)
                return this
            }
        }
        deliver(entry)
        return this
    }

    private fun finish(set: () -> Unit) {
        synchronized(this) {
            check(!done) { "The task is already complete." }
            done = true
            set()
        }
        failureListeners.forEach(::deliver)
        failureListeners.clear()
    }

    private fun deliver(entry: ListenerEntry) {
        if (failure != null) Handler(Looper.getMainLooper()).post(DispatchTask(20, entry, this, false))
    }
}
