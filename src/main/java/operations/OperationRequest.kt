/* Operations sent to a service client's connection manager. */
package operations

import app.tasks.SettableTaskFuture
import healthclient.ServiceClient

/**
 * The call to make on the service, handed in by the caller.
 */
fun interface OperationRequest {
    fun call(client: ServiceClient): Any?
}

class SimpleOperation(private val callback: Runnable) : Runnable {
    override fun run() = callback.run()
}

/**
 * Sets the result future to the request's result, or its exception, then runs the callback.
 */
class RequestOperation(
    private val client: ServiceClient,
    private val callback: Runnable,
    private val request: OperationRequest,
    private val resultFuture: SettableTaskFuture<*>
) : Runnable {
    override fun run() {
        val future = resultFuture as SettableTaskFuture<Any?>
        try {
            future.set(request.call(client))
        } catch (e: Exception) {
            future.setException(e)
        }
        callback.run()
    }
}
