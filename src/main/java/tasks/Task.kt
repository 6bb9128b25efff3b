/*
 * A task that completes once, with a result, an error or a cancellation, waking waiters on its
 * lock and running its continuations. TaskRunnable passes a finished task's outcome on.
 */
package tasks

class Task<T> {
    val lock = Any()
    var complete = false
    var cancelled = false
    var result: T? = null
    var error: Exception? = null
    val continuations = mutableListOf<Runnable>()

    fun runContinuations() {
        continuations.forEach { it.run() }
        continuations.clear()
    }

    fun trySetResult(value: T?) = finish { result = value }

    fun trySetError(e: Exception?) = finish { error = e }

    fun trySetCanceled() = finish { cancelled = true }

    /**
     * False when the task is already complete; otherwise sets the outcome under the lock.
     */
    private fun finish(set: () -> Unit): Boolean {
        synchronized(lock) {
            if (complete) return false
            complete = true
            set()
            (lock as java.lang.Object).notifyAll()
            runContinuations()
            return true
        }
    }

    companion object {
        @JvmField
        val NULL_RESULT = Task<Any?>().apply { trySetResult(null) }

        @JvmField
        val TRUE_RESULT = Task<Any?>().apply { trySetResult(true) }

        @JvmField
        val FALSE_RESULT = Task<Any?>().apply { trySetResult(false) }
    }
}

class CancellationToken {
    @Volatile
    var isCancellationRequested = false
}

class TaskRunnable(
    private val token: CancellationToken?,
    private val task: Task<Any?>,
    private val tcs: TaskCompletionSource<Any?>
) : Runnable {
    override fun run() {
        when {
            token?.isCancellationRequested == true || task.cancelled -> tcs.task.trySetCanceled()
            task.error != null -> tcs.task.trySetError(task.error)
            else -> tcs.task.trySetResult(task.result)
        }
    }
}
