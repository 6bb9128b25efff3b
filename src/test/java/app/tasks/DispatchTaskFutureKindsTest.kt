/*
 * Checks DispatchTask kinds that move an outcome from one future-like source into another target:
 * a version-checked service call, a Callable into a Task, a future into a suspended coroutine, and
 * direct typeface and value delivery. It also checks BoundedDispatcher's worker limit. Most cases
 * build the source already completed, run the task once synchronously and read the outcome from
 * the target.
 */
package app.tasks

import android.graphics.Typeface
import android.os.Looper
import androidx.health.platform.client.impl.ipc.ApiVersionException
import billing.ValueConsumer
import completion.CompletionHandle
import dispatching.BoundedDispatcher
import fonts.FontCallback
import healthcheck.VersionCheckCallback
import healthclient.ServiceClient
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks.Task

@RunWith(RobolectricTestRunner::class)
class DispatchTaskFutureKindsTest {
    /**
     * Reads the exception from a future expected to be in the failure state; the cast throws if it
     * is in any other state.
     */
    private fun err(f: BaseFuture<*>) = (f.state as FailureState).exception

    @Test
    fun versionCheck() {
        var ran = 0
        // Counts how often the client is used, so the test can show which version outcomes reach
        // the service.
        val client = ServiceClient { ran++ }
        fun check(setup: (SettableTaskFuture<Any?>) -> Unit): SettableTaskFuture<Any?> {
            val version = SettableTaskFuture<Any?>().also(setup)
            val result = SettableTaskFuture<Any?>()
            // The required version is 5, and the mapping function receives the client and produces
            // the final result.
            val callback = VersionCheckCallback(result, client, 5) { c -> assertSame(client, c); "answer" }
            DispatchTask(0, callback, version, false).run()
            // Part of the completion is posted, so the looper is drained before the result is
            // returned.
            shadowOf(Looper.getMainLooper()).idle()
            return result
        }
        // Remote version 4 is below 5, so the result fails with an ApiVersionException carrying 4,
        // yet the client still runs once.
        val low = check { it.set(4) }
        assertEquals(4, (err(low) as ApiVersionException).remoteVersion)
        assertEquals(1, ran)
        // Version 5 meets the requirement, and the mapping result "answer" becomes the value,
        // which raises ran to 2.
        assertEquals("answer", check { it.set(5) }.get())
        assertEquals(2, ran)
        val e = IOException()
        // A failed version future passes its exception through unchanged, and the client does not
        // run.
        assertSame(e, err(check { it.setException(e) }))
        // A version future that was never completed yields an IllegalStateException, again without
        // running the client, so ran stays 2.
        assertTrue(err(check { }) is IllegalStateException)
        assertEquals(2, ran)
        val callback = VersionCheckCallback(SettableTaskFuture<Any?>(), client, 5) { null }
        // toString wraps the callback, and a null source is accepted when only the string is
        // built.
        assertEquals("DispatchTask{$callback}", DispatchTask(0, callback, null, false).toString())
    }

    @Test
    fun callableIntoTask() {
        // Kind 1 runs the Callable and moves its value or exception into the Task through the
        // CompletionHandle.
        fun run(c: Callable<Any?>) = Task<Any?>().also { DispatchTask(1, c, CompletionHandle(it), false).run() }
        assertEquals(7, run { 7 }.result)
        val e = IOException()
        assertSame(e, run { throw e }.error)
        // A CancellationException marks the task cancelled and leaves error null instead of
        // recording it.
        val cancelled = run { throw CancellationException() }
        assertTrue(cancelled.cancelled)
        assertNull(cancelled.error)
    }

    @Test
    fun futureIntoCoroutine() {
        fun resume(setup: (SettableTaskFuture<Any?>) -> Unit): Any? {
            val f = SettableTaskFuture<Any?>().also(setup)
            // Kind 2 resumes the continuation from the completed future; runBlocking then returns
            // the value or rethrows the failure.
            return runBlocking { suspendCancellableCoroutine<Any?> { DispatchTask(2, it, f, false).run() } }
        }
        assertEquals("v", resume { it.set("v") })
        val failed = assertThrows(IOException::class.java) { resume { it.setException(IOException("x")) } }
        assertEquals("x", failed.message)
        // A cancelled future cancels the coroutine, which surfaces as a CancellationException.
        assertThrows(CancellationException::class.java) { resume { it.cancel(false) } }
    }

    @Test
    fun boundedDispatcherWorker() {
        var caught: Throwable? = null
        // A single thread lets the gate task block the only worker, and exceptions from dispatched
        // runnables land in caught.
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r).apply { setUncaughtExceptionHandler { _, e -> caught = e } }
        }
        try {
            // A parallelism limit of 1, so at most one worker drains the dispatcher's queue.
            val dispatcher = BoundedDispatcher(executor.asCoroutineDispatcher(), 1)
            val gate = CountDownLatch(1)
            // Occupies the executor thread until countDown, so everything dispatched below queues
            // behind it.
            executor.execute { gate.await() }
            val boom = IllegalStateException("boom")
            val done = mutableListOf<Int>()
            var seenAtYield = -1
            runBlocking {
                // This runnable throws, and the test then checks that all 20 coroutines queued
                // after it still ran.
                dispatcher.dispatch(EmptyCoroutineContext, Runnable { throw boom })
                repeat(20) { i -> launch(dispatcher) { done.add(i) } }
                // Queued on the same executor after the worker; the expected value 15 shows that
                // the worker gave up the thread before all 20 coroutines had finished.
                executor.execute { seenAtYield = done.size }
                // Only one worker is counted across all 21 dispatches, which matches the limit of
                // 1.
                assertEquals(1, dispatcher.runningWorkers)
                gate.countDown()
            }
            // An empty task submitted last completes only after everything queued before it, so
            // the assertions below see the final state.
            executor.submit { }.get()
            assertEquals((0 until 20).toList(), done)
            assertEquals(15, seenAtYield)
            assertSame(boom, caught)
            // Once the queue is empty, the worker count falls back to 0.
            assertEquals(0, dispatcher.runningWorkers)
        } finally {
            executor.shutdown()
        }
    }

    @Test
    fun fontDelivered() {
        var got: Typeface? = null
        // Kind 17 hands the typeface to the FontCallback wrapped in the CompletionHandle.
        DispatchTask(17, Typeface.DEFAULT, CompletionHandle(FontCallback { got = it }), false).run()
        assertSame(Typeface.DEFAULT, got)
    }

    @Test
    fun valueConsumer() {
        var got: Any? = null
        // Kind 18 passes the value straight to the consumer.
        DispatchTask(18, "v", ValueConsumer { got = it }, false).run()
        assertEquals("v", got)
    }
}
