/* A handle on a completion target: a task, or a font callback. */
package completion

import tasks.Task

class CompletionHandle(val target: Any?) {
    fun fail(e: Exception) {
        (target as Task<Any?>).trySetError(e)
    }
}
