/* The producer side of a Task. */
package tasks

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setError(e: Exception?) {
        check(task.trySetError(e)) { "Cannot set the error on a completed task." }
    }
}
