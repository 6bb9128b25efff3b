/*
 * A future whose state is null while pending, then its value, a FailureState or CancelledState;
 * SettableTaskFuture is the one that callers complete.
 */
package app.tasks

import failureaccess.InternalFailureAccess
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FailureState(val exception: Throwable?)

object CancelledState

interface InternalFuture<V>

open class BaseFuture<V> : Future<V>, InternalFailureAccess {
    @Volatile
    var state: Any? = null
        private set

    /**
     * Sets the state once; a null value is kept as NULL_VALUE so that it reads as done.
     */
    protected fun complete(value: Any?): Boolean {
        synchronized(this) {
            if (state != null) return false
            state = value ?: NULL_VALUE
            (this as java.lang.Object).notifyAll()
            return true
        }
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = complete(CancelledState)

    override fun isCancelled() = state === CancelledState

    override fun isDone() = state != null

    override fun get(): V = get(Long.MAX_VALUE, TimeUnit.NANOSECONDS)

    override fun get(timeout: Long, unit: TimeUnit): V {
        val end = System.nanoTime() + unit.toNanos(timeout)
        synchronized(this) {
            while (state == null) {
                val left = end - System.nanoTime()
                if (left <= 0) throw TimeoutException()
                TimeUnit.NANOSECONDS.timedWait(this, left)
            }
        }
        return when (val value = state) {
            is FailureState -> throw ExecutionException(value.exception)
            CancelledState -> throw CancellationException("Task was cancelled.")
            NULL_VALUE -> null as V
            else -> value as V
        }
    }

    private object NULL_VALUE
}

class SettableTaskFuture<V> : BaseFuture<V>(), InternalFuture<V> {
    fun set(value: V) = complete(value)

    fun setException(e: Throwable?) = complete(FailureState(e))
}
