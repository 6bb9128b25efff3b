/* The task that a callable's result completes. */
package taskresult

typealias TaskResult = tasks.Task<Any?>
