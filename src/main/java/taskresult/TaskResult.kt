/* The task that a callable's result completes. */
package taskresult

typealias TaskResult = I3.Task<Any?>
