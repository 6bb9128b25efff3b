/*
 * Collects stateless helpers for the React Native bridge: creating and scheduling tasks on
 * executors, filtering HTTP responses and headers, changing text case, and turning a set of
 * granted permission strings into a bridge array of access-type and record-type maps. The
 * companion methods share no state apart from the static instance field. Both callAsync and
 * executeSafely turn an executor rejection into a task error instead of throwing. The instance
 * members build Response objects from a FetchRequest, copying its URI string and options and then
 * attaching the caller context. As a MapFactory, the class supplies a sorted concurrent map.
 */
package app.react.util

import tasks.CallableRunnable
import tasks.TaskCompletionSource
import tasks.CancellationToken
import tasks.Task
import tasks.TaskRunnable
import okhttp3.Response as HttpResponse
import okhttp3.Response.Builder as HttpResponseBuilder
import images.FetchRequest
import images.RequestPlugin
import maps.MapFactory
import images.AuthConfig
import images.UriSource
import health.readPermission
import health.writePermission
import health.RecordTypeRegistry
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.view.ScrollFeedbackProviderImpl
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.runtime.internal.bolts.ExecutorException
import styles.TextTransform
import fetching.Fetcher
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Executor

class NativeUtils : MapFactory, ScrollFeedbackProviderImpl {

    companion object {
        @JvmField
        var instance: NativeUtils? = null

        /**
         * Schedules a TaskRunnable that carries the token, task and completion source. If execute
         * throws, for example on a rejected submission, the failure is stored on tcs as an
         * ExecutorException. The caller then sees it through the task rather than as a thrown
         * exception.
         */
        @JvmStatic
        fun executeSafely(
            tcs: TaskCompletionSource<Any?>,
            token: CancellationToken?,
            task: Task<Any?>,
            executor: Executor
        ) {
            try {
                executor.execute(
                    TaskRunnable(
                        token,
                        task,
                        tcs,
                    )
                )
            } catch (e: Exception) {
                tcs.setError(ExecutorException(e))
            }
        }

        /**
         * Overwrites every element with 0.0 in place; an empty array is left unchanged.
         */
        @JvmStatic
        fun zeroArray(values: DoubleArray) {
            for (i in values.indices) {
                values[i] = 0.0
            }
        }

        /**
         * Rebuilds the response through its builder with the body cleared only when a body is
         * present. A null response, or one already without a body, is returned as the same
         * reference.
         */
        @JvmStatic
        fun withoutBody(response: HttpResponse?): HttpResponse? {
            if (response != null) {
                if (response.body != null) {
                    val builder: HttpResponseBuilder = response.newBuilder()
                    builder.body(null)
                    return builder.build()
                }
            }
            return response
        }

        @JvmStatic
        fun transformCase(
            text: String,
            transform: TextTransform?
        ): String {
            // A null transform, or any value other than the three handled here, falls through and
            // returns the text unchanged.
            when (transform) {
                TextTransform.UPPERCASE -> return text.uppercase(Locale.getDefault())
                TextTransform.LOWERCASE -> return text.lowercase(Locale.getDefault())
                // Walks word-boundary segments, including spaces and punctuation, and uppercases
                // only the first character of each, leaving the rest as is. For example, "hello
                // wORLD" splits into "hello", " " and "wORLD" and yields "Hello WORLD". Unlike the
                // other branches, this uses uppercaseChar, which ignores the default locale.
                TextTransform.CAPITALIZE -> {
                    val wordIterator = BreakIterator.getWordInstance()
                    wordIterator.setText(text)
                    // For empty text, first() is 0 and next() is DONE, so the loop is skipped and
                    // an empty string is returned.
                    var currentStart = wordIterator.first()
                    var currentEnd = wordIterator.next()
                    val result = StringBuilder(text.length)
                    while (currentEnd != BreakIterator.DONE) {
                        var word = text.substring(currentStart, currentEnd)
                        if (word.isNotEmpty()) {
                            word = word[0].uppercaseChar().toString() +
                                    word.substring(1)
                        }
                        result.append(word)
                        currentStart = currentEnd
                        currentEnd = wordIterator.next()
                    }
                    return result.toString()
                }

                else -> return text
            }
        }

        /**
         * Creates the completion source first so its task can be returned at once; the
         * CallableRunnable completes it when the executor runs the callable. If execute throws,
         * the task is failed with an ExecutorException instead, so callers always get a task back.
         */
        @JvmStatic
        fun callAsync(
            callable: Callable<Any?>?,
            executor: Executor
        ): Task<Any?> {
            val tcs =
                TaskCompletionSource<Any?>()
            try {
                executor.execute(CallableRunnable(callable, tcs))
            } catch (e: Exception) {
                tcs.setError(ExecutorException(e))
            }
            return tcs.task
        }

        /**
         * Creates a new task and, under its lock, marks it complete with the given error. It then
         * wakes any threads waiting on the lock and runs the continuations before returning.
         */
        @JvmStatic
        fun forError(e: Exception?): Task<Any?>? {
            val task = Task<Any?>()
            synchronized(task.lock) {
                if (!task.complete) {
                    task.complete = true
                    task.error = e
                    (task.lock as java.lang.Object).notifyAll()
                    task.runContinuations()
                    return task
                }
            }
            throw IllegalStateException("Cannot set the error on a completed task.")
        }

        /**
         * Null and Boolean values reuse the shared tasks NULL_RESULT, TRUE_RESULT or FALSE_RESULT,
         * so repeated calls return the same instances. Any other value gets a new task completed
         * through trySetResult.
         */
        @JvmStatic
        fun forResult(value: Any?): Task<Any?>? {
            if (value == null) {
                return Task.NULL_RESULT
            }
            if (value is Boolean) {
                return if (value) Task.TRUE_RESULT else Task.FALSE_RESULT
            }
            val task = Task<Any?>()
            if (task.trySetResult(value)) {
                return task
            }
            throw IllegalStateException("Cannot set the result of a completed task.")
        }

        // Hop-by-hop headers are not forwarded.
        @JvmStatic
        fun isForwardableHeader(header: String?): Boolean {
            // Matching ignores case, so "keep-alive" is rejected just like "Keep-Alive". Any other
            // name returns true, and so does a null header, because it equals none of these names.
            return (!header.equals(
                "Connection",
                ignoreCase = true
            ) && !header.equals(
                "Keep-Alive",
                ignoreCase = true
            ) && !header.equals(
                "Proxy-Authenticate",
                ignoreCase = true
            ) && !header.equals(
                "Proxy-Authorization",
                ignoreCase = true
            ) && !header.equals("TE", ignoreCase = true) && !header.equals(
                "Trailers",
                ignoreCase = true
            ) && !header.equals(
                "Transfer-Encoding",
                ignoreCase = true
            ) && !header.equals(
                "Upgrade",
                ignoreCase = true
            ))
        }

        /**
         * Emits one map per granted access. For each registered record type it adds a read entry
         * if the read permission is granted, then a write entry if the write permission is
         * granted, so a type with both yields two consecutive maps. Entries follow the registry's
         * iteration order, and an empty set gives an empty array.
         */
        @JvmStatic
        fun toRecordPermissions(grantedPermissions: Set<String>): WritableNativeArray {
            val recordPermissions = WritableNativeArray()

            // Check read and write permissions of each record type
            for ((recordType, recordClass) in RecordTypeRegistry.types) {
                val readPermission = readPermission(recordClass)
                val writePermission = writePermission(recordClass)

                if (grantedPermissions.contains(readPermission)) {
                    val item = WritableNativeMap()
                    item.putString("accessType", "read")
                    item.putString("recordType", recordType)
                    recordPermissions.pushMap(item)
                }

                if (grantedPermissions.contains(writePermission)) {
                    val item = WritableNativeMap()
                    item.putString("accessType", "write")
                    item.putString("recordType", recordType)
                    recordPermissions.pushMap(item)
                }
            }

            // Check special permissions
            if (grantedPermissions.contains("android.permission.health.WRITE_EXERCISE_ROUTE")) {
                val item = WritableNativeMap()
                item.putString("accessType", "write")
                item.putString("recordType", "ExerciseRoute")
                recordPermissions.pushMap(item)
            }

            if (grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
                val item = WritableNativeMap()
                item.putString("accessType", "read")
                item.putString("recordType", "BackgroundAccessPermission")
                recordPermissions.pushMap(item)
            }

            return recordPermissions
        }
    }

    /**
     * Both scroll callbacks do nothing.
     */
    override fun onScrollLimit(position: Int, count: Int, offset: Int, flag: Boolean) {}
    override fun onScrollProgress(position: Int, count: Int, offset: Int, extra: Int) {}

    /**
     * The Int argument is ignored.
     */
    constructor(i: Int) {}
    constructor()

    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun fetchGrantedPermissions(fetcher: Fetcher): Any? {
        // The unchecked cast expects the fetcher to return a Set of permission strings; any other
        // result throws ClassCastException here.
        val grantedPermissions: Set<String> =
            fetcher.fetch() as Set<String>
        return toRecordPermissions(grantedPermissions)
    }

    /**
     * Builds a Response with no auth config and no plugin name; buildResponseWithPlugin gives the
     * same result when the request has no plugin.
     */
    fun buildResponse(request: FetchRequest, callerContext: Any?): Response {
        val response = Response(
            request.sourceUri.toString(),
            request.resizeOptions,
            request.rotationOptions,
            request.decodeOptions,
            null,
            null
        )
        // callerContext is not a constructor parameter, so it is set after the Response is built.
        response.callerContext = callerContext
        return response
    }

    fun buildResponseWithPlugin(
        request: FetchRequest,
        callerContext: Any?
    ): Response {
        // When a plugin is present, its built config and its runtime class name go into the
        // response; otherwise both stay null.
        val plugin: RequestPlugin? = request.plugin
        var config: AuthConfig? = null
        var pluginName: String? = null
        if (plugin != null) {
            config = plugin.buildConfig()
            pluginName = plugin.javaClass.name
        }
        val response = Response(
            request.sourceUri.toString(),
            request.resizeOptions,
            request.rotationOptions,
            request.decodeOptions,
            config,
            pluginName
        )
        response.callerContext = callerContext
        return response
    }

    fun uriToSource(uri: Uri): UriSource {
        return UriSource(uri.toString())
    }

    /**
     * Uses natural key ordering, so keys must be mutually comparable and non-null, unlike the
     * hash-based map from ViewStyleUtils.
     */
    override fun newConcurrentMap(): Any {
        return ConcurrentSkipListMap<Any, Any>()
    }
}
