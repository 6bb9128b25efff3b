/* Coroutine helpers: a cancellable continuation, and passing an exception to the handlers. */
package coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

typealias CancellableTask<T> = CancellableContinuation<T>

object ExceptionHandling {
    @OptIn(InternalCoroutinesApi::class)
    fun handle(context: CoroutineContext, e: Throwable) = handleCoroutineException(context, e)
}
