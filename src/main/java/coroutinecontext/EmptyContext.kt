/* The empty coroutine context. */
package coroutinecontext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object EmptyContext {
    val EMPTY: CoroutineContext = EmptyCoroutineContext
}
