/* Runs a callable on an executor and completes a task with its outcome. */
package tasks

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

class CallableRunnable(
    private val callable: Callable<Any?>?,
    private val tcs: TaskCompletionSource<Any?>
) : Runnable {
    override fun run() {
        try {
            tcs.task.trySetResult(callable!!.call())
        } catch (e: CancellationException) {
            tcs.task.trySetCanceled()
        } catch (e: Exception) {
            tcs.setError(e)
        }
    }
}
