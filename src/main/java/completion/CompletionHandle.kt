/* A handle on a completion target: a task, or a font callback. */
package completion

import taskresult.TaskResult

class CompletionHandle(val target: Any?) {
    fun fail(e: Exception) {
        (target as TaskResult).trySetError(e)
    }
}
