/*
 * A dispatcher that queues blocks and runs them on at most `parallelism` workers on its delegate.
 * Each worker is a DispatchTask of kind 3 that takes blocks from nextTask until the queue is empty.
 */
package dispatching

import app.tasks.DispatchTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

class BoundedDispatcher(val delegate: CoroutineDispatcher, private val parallelism: Int) : CoroutineDispatcher() {
    private val queue = ConcurrentLinkedQueue<Runnable>()
    val workerLock = Any()

    @Volatile
    @JvmField
    var runningWorkers = 0

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        synchronized(workerLock) {
            if (runningWorkers >= parallelism) return
            RUNNING_WORKERS.incrementAndGet(this)
        }
        val task = nextTask() ?: return
        DispatcherSupport.dispatchSafely(delegate, this, DispatchTask(3, this, task, false))
    }

    /**
     * The next queued block; on an empty queue the worker is released and null is returned.
     */
    fun nextTask(): Runnable? {
        while (true) {
            queue.poll()?.let { return it }
            synchronized(workerLock) {
                RUNNING_WORKERS.decrementAndGet(this)
                // A block queued while this worker was releasing would otherwise wait for a worker.
                if (queue.isEmpty()) return null
                RUNNING_WORKERS.incrementAndGet(this)
            }
        }
    }

    companion object {
        val RUNNING_WORKERS: AtomicIntegerFieldUpdater<BoundedDispatcher> =
            AtomicIntegerFieldUpdater.newUpdater(BoundedDispatcher::class.java, "runningWorkers")
    }
}

object DispatcherSupport {
    fun isDispatchNeeded(delegate: CoroutineDispatcher, context: CoroutineContext) = delegate.isDispatchNeeded(context)

    fun dispatchSafely(delegate: CoroutineDispatcher, context: CoroutineContext, block: Runnable) =
        delegate.dispatch(context, block)
}
