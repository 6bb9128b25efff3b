/* Reads the value of a future that is already done. */
package concurrency

import java.util.concurrent.Future

object FutureUtils {
    fun getDone(future: Future<*>): Any? {
        check(future.isDone) { "Future was expected to be done: $future" }
        return future.get()
    }
}
