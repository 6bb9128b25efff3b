/* The producer side of a Task. The Int argument is ignored. */
package tasks

class TaskCompletionSource<T>(unused: Int) {
    val task = Task<T>()

    fun setError(e: Exception?) {
        check(task.trySetError(e)) { "Cannot set the error on a completed task." }
    }
}
