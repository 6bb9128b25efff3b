/*
 * Tests NativeUtils under Robolectric. It covers the task helpers that run work on an executor and
 * turn a rejected submission into an ExecutorException, and the shared tasks that forResult
 * returns. It also covers small utilities for arrays, HTTP responses, text case and headers.
 * Further cases check how granted Health Connect permissions become access and record-type maps,
 * how fetch requests become cache keys with or without a plugin, and the URI source and map
 * factory.
 */
package app.react.util

import tasks.TaskCompletionSource
import tasks.CancellationToken
import tasks.Task
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response as HttpResponse
import okhttp3.ResponseBody.Companion.toResponseBody
import images.FetchRequest
import images.RequestPlugin
import images.AuthConfig
import images.UriSource
import android.net.Uri
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.runtime.internal.bolts.ExecutorException
import styles.TextTransform
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import fetching.Fetcher
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ConcurrentSkipListMap

@RunWith(RobolectricTestRunner::class)
class NativeUtilsTest {
    /**
     * Runs each runnable on the calling thread, so a task is already complete when the call
     * returns.
     */
    private val direct = Executor { it.run() }
    /**
     * One shared instance, so assertSame can check that this exact exception ends up as the cause.
     */
    private val rejected = RejectedExecutionException()
    private val rejecting = Executor { throw rejected }

    /**
     * A rejected submission still completes the task, with an ExecutorException that wraps the
     * executor's own exception.
     */
    private fun assertRejected(t: Task<Any?>) {
        assertTrue(t.complete)
        assertTrue(t.error is ExecutorException)
        assertSame(rejected, t.error!!.cause)
    }

    @Test
    fun callAsync() {
        assertEquals("x", NativeUtils.callAsync({ "x" }, direct).result)
        val e = IOException()
        assertSame(e, NativeUtils.callAsync({ throw e }, direct).error)
        // The callable never runs, yet the returned task is complete and holds the wrapped
        // rejection.
        assertRejected(NativeUtils.callAsync({ "x" }, rejecting))
    }

    @Test
    fun executeSafely() {
        // Each case gets a fresh completion source, and its task is returned so the outcome can be
        // checked.
        fun run(task: Task<Any?>, token: CancellationToken? = null, ex: Executor = direct) =
            TaskCompletionSource<Any?>().also { NativeUtils.executeSafely(it, token, task, ex) }.task
        assertEquals("v", run(NativeUtils.forResult("v")!!).result)
        val e = IOException()
        assertSame(e, run(NativeUtils.forError(e)!!).error)
        val token = CancellationToken().apply { isCancellationRequested = true }
        // The token's cancellation wins over the finished task: "v" is not passed on, and the task
        // reports cancelled.
        assertTrue(run(NativeUtils.forResult("v")!!, token).cancelled)
        assertRejected(run(Task.NULL_RESULT, ex = rejecting))
        // This source is already complete with 1, so the rejection cannot be recorded and
        // executeSafely throws IllegalStateException; the result 1 is kept.
        val done = TaskCompletionSource<Any?>().apply { task.trySetResult(1) }
        assertThrows(IllegalStateException::class.java) {
            NativeUtils.executeSafely(done, null, Task.NULL_RESULT, rejecting)
        }
        assertEquals(1, done.task.result)
    }

    @Test
    fun forErrorAndForResult() {
        val e = IOException()
        val failed = NativeUtils.forError(e)!!
        assertTrue(failed.complete)
        assertSame(e, failed.error)
        // Null, true and false map to the shared completed tasks, not to new ones.
        assertSame(Task.NULL_RESULT, NativeUtils.forResult(null))
        assertSame(Task.TRUE_RESULT, NativeUtils.forResult(true))
        assertSame(Task.FALSE_RESULT, NativeUtils.forResult(false))
        val t = NativeUtils.forResult("a")!!
        assertEquals("a", t.result)
        // A task from forResult is already complete, so a second result is refused.
        assertFalse(t.trySetResult("b"))
    }

    /**
     * A null body gives a response without a body.
     */
    private fun http(code: Int, body: String?) = HttpResponse.Builder()
        .request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1).message("m").code(code).body(body?.toResponseBody()).build()

    @Test
    fun zeroArrayWithoutBodyAndTransformCase() {
        val d = doubleArrayOf(1.5, -2.0)
        NativeUtils.zeroArray(d)
        assertArrayEquals(doubleArrayOf(0.0, 0.0), d, 0.0)
        // The body is dropped and the status code is kept; a response without a body comes back as
        // the same instance, and null gives null.
        val stripped = NativeUtils.withoutBody(http(404, "b"))!!
        assertEquals(404, stripped.code)
        assertNull(stripped.body)
        val bare = http(204, null)
        assertSame(bare, NativeUtils.withoutBody(bare))
        assertNull(NativeUtils.withoutBody(null))
        val s = "hello wORLD"
        assertEquals("HELLO WORLD", NativeUtils.transformCase(s, TextTransform.UPPERCASE))
        assertEquals("hello world", NativeUtils.transformCase(s, TextTransform.LOWERCASE))
        // Only the first letter of each word is raised, so "wORLD" becomes "WORLD".
        assertEquals("Hello WORLD", NativeUtils.transformCase(s, TextTransform.CAPITALIZE))
        assertEquals(s, NativeUtils.transformCase(s, TextTransform.NONE))
        assertEquals(s, NativeUtils.transformCase(s, null))
    }

    @Test
    fun isForwardableHeader() {
        val hop = listOf("connection", "Keep-Alive", "PROXY-AUTHENTICATE", "proxy-authorization",
            "te", "Trailers", "transfer-encoding", "UPGRADE")
        // Each of the eight hop-by-hop names is rejected in any letter case; Content-Type and a
        // null name are forwardable.
        assertEquals(hop.map { false } + true + true,
            (hop + "Content-Type" + null).map(NativeUtils::isForwardableHeader))
    }

    @Test
    fun fetchGrantedPermissions() {
        val p = "android.permission.health."
        val granted = setOf("${p}WRITE_STEPS", "${p}READ_HEALTH_DATA_IN_BACKGROUND", "${p}READ_EXERCISE",
            "${p}WRITE_EXERCISE_ROUTE", "${p}WRITE_EXERCISE", "${p}READ_STEPS", "other")
        val fetcher = object : Fetcher { override suspend fun fetch(): Any? = granted }
        val out = runBlocking { NativeUtils().fetchGrantedPermissions(fetcher) }
        fun m(a: String, r: String) = hashMapOf("accessType" to a, "recordType" to r)
        // EXERCISE maps to ExerciseSession and READ_HEALTH_DATA_IN_BACKGROUND maps to
        // BackgroundAccessPermission; "other" is dropped, and the expected order differs from the
        // order of the granted set.
        assertEquals(listOf(m("read", "ExerciseSession"), m("write", "ExerciseSession"), m("read", "Steps"),
            m("write", "Steps"), m("write", "ExerciseRoute"), m("read", "BackgroundAccessPermission")),
            (out as WritableNativeArray).toArrayList())
    }

    @Test
    fun buildResponse() {
        val u = "https://h/a.png"
        val config = object : AuthConfig {}
        val plugin = object : RequestPlugin { override fun buildConfig() = config }
        fun req(pl: RequestPlugin?) = FetchRequest(Uri.parse(u), "r", "o", "d", pl)
        val n = NativeUtils()
        // buildResponse leaves the auth config and plugin name null even when the request has a
        // plugin.
        val plain = n.buildResponse(req(plugin), "ctx")
        assertEquals(Response(u, "r", "o", "d", null, null), plain)
        assertEquals("ctx", plain.callerContext)
        // callerContext is outside the data-class equality, so "c" against "ctx" still compares
        // equal; without a plugin, both builders give the same key.
        assertEquals(plain, n.buildResponseWithPlugin(req(null), "c"))
        val r = n.buildResponseWithPlugin(req(plugin), "ctx")
        // With a plugin, the key takes the config from buildConfig and the plugin's class name.
        assertEquals(Response(u, "r", "o", "d", config, plugin.javaClass.name), r)
        assertEquals("ctx", r.callerContext)
    }

    @Test
    fun uriToSourceAndNewConcurrentMap() {
        val u = "content://a/b?c=1"
        assertEquals(UriSource(u), NativeUtils().uriToSource(Uri.parse(u)))
        @Suppress("UNCHECKED_CAST")
        val map = NativeUtils().newConcurrentMap() as ConcurrentSkipListMap<String, Int>
        map["b"] = 2; map["a"] = 1
        assertEquals(listOf("a", "b"), map.keys.toList())
    }
}
