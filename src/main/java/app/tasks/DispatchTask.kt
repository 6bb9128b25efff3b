/*
 * Runs one of about thirty small callback jobs on a thread or handler, with `kind` choosing the
 * job and `first` and `second` holding its inputs, whose types differ per branch. The jobs cover
 * several areas: finishing version-checked service calls, completing tasks and coroutines from
 * futures, a worker loop for a bounded dispatcher, activity recreation steps, billing timeouts and
 * results, connection and sign-in handling, a local socket accept loop, task listener delivery,
 * BLE scan and command handling, and wearable listener events. The typed constructors fix `kind`
 * for wearable events. The other two constructors take `kind` directly, so the caller must pass
 * objects whose types match the casts in that branch of `run`.
 */
package app.tasks

import accounts.AccountAccessor
import accounts.AccountAccessorProxy
import accounts.Checks
import android.app.Application
import android.bluetooth.le.ScanResult
import android.graphics.Typeface
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.util.Log
import androidx.health.platform.client.impl.ipc.ApiVersionException
import apimanager.SignInCoordinator
import asynctasks.CompleteListener
import asynctasks.FailureListener
import asynctasks.ListenerEntry
import asynctasks.PendingTask
import billing.BillingConnection
import billing.BillingOutcome
import billing.BillingResultCallback
import billing.BillingResults
import billing.ClientConnectionState
import billing.DetailsResponseListener
import billing.HolderNode
import billing.ValueConsumer
import billingbridge.PurchaseResultCallback
import ble.CommandQueue
import ble.ScanCallbackWrapper
import ble.ScanHandler
import callbacks.SharedCallback
import com.google.android.gms.internal.play_billing.BillingLogger
import com.ralrirex.wear.WatchModule
import completion.CompletionHandle
import concurrency.FutureUtils
import connectionresult.ConnectionOutcome
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.handleCoroutineException
import describing.DescriptionBuilder
import dispatching.BoundedDispatcher
import dispatching.DispatcherSupport
import failureaccess.InternalFailureAccess
import fonts.FontCallback
import formatting.MessageFormatter
import healthcheck.VersionCheckCallback
import localserver.LocalServer
import localserver.ServerErrorListener
import operations.RequestOperation
import operations.SimpleOperation
import recreation.ActivityRecreation
import recreation.RecreationCallbacks
import signin.SignInResponse
import tasks.Task
import wearbridge.SuccessHandler
import weardata.CapabilityChange
import weardata.ChannelEvent
import weardata.EntityUpdate
import weardata.NotificationEvent
import wearlistener.ListenerDispatcher
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.Callable

/**
 * Runnable that performs one of several small tasks, chosen by [kind], on the objects [first] and [second].
 */
class DispatchTask : Runnable {
    /**
     * Chooses the branch in `run`. Values 0 to 28 each have their own branch, and every other
     * value, including 29, goes to the channel-event branch at the end.
     */
    val kind: Int
    /**
     * First input to the job; the cast applied to it depends on `kind`.
     */
    val first: Any?
    var second: Any?

    constructor(kind: Int, firstArg: Any?, secondArg: Any?, flag: Boolean) {
        // The Boolean parameter is not stored. Only the three values are kept.
        this.kind = kind
        this.first = firstArg
        this.second = secondArg
    }

    /**
     * Same fields as the first constructor, with the arguments in a different order. Callers must
     * watch which object lands in `first` and which in `second`.
     */
    constructor(secondArg: Any?, kind: Int, firstArg: Any?) {
        this.kind = kind
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Fixes kind 26 so `run` delivers a capability change. A null dispatcher fails at construction
     * rather than later in `run`.
     */
    constructor(firstArg: ListenerDispatcher, secondArg: CapabilityChange) {
        this.kind = 26
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Fixes kind 29, which reaches the final else branch in `run`.
     */
    constructor(firstArg: ListenerDispatcher, secondArg: ChannelEvent) {
        this.kind = 29
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Fixes kind 28 for entity updates.
     */
    constructor(firstArg: ListenerDispatcher, secondArg: EntityUpdate) {
        this.kind = 28
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Fixes kind 27 for notification events.
     */
    constructor(firstArg: ListenerDispatcher, secondArg: NotificationEvent) {
        this.kind = 27
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Fixes kind 25. The list is later cast to `List<*>` and handed over as the connected nodes.
     */
    constructor(firstArg: ListenerDispatcher, secondArg: ArrayList<*>) {
        this.kind = 25
        this.second = secondArg
        this.first = firstArg
    }

    /**
     * Each branch casts `first` and `second` to the types it expects. A task built with a
     * mismatched kind fails with ClassCastException here, not at construction.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 finishes a version check. `second` is a future that should hold the
                // service version. If the version is high enough, the pending request is sent on;
                // otherwise the result future fails.
                val callback = first as VersionCheckCallback
                val future: Future<*> = second as SettableTaskFuture<*>
                var failure: Throwable? = null
                // Fast path: a future exposing its internal failure state is checked for a stored
                // exception before any value is read.
                if (future is InternalFailureAccess) {
                    val baseFuture = future as BaseFuture<*>
                    if (baseFuture is InternalFuture<*>) {
                        val state = baseFuture.state
                        if (state is FailureState) {
                            failure = state.exception
                        }
                    }
                    // A stored failure goes straight to the caller's result future, and the
                    // version is never read.
                    if (failure != null) {
                        callback.resultFuture.setException(failure)
                        return
                    }
                }
                // The future must already be done, because this runs as its completion callback. A
                // pending future is turned into an IllegalStateException, which the
                // RuntimeException catch below passes to the result future.
                val value: Any? = try {
                    if (!future.isDone) {
                        val message = MessageFormatter.format("Future was expected to be done: %s", future)
                        throw IllegalStateException(message)
                    }
                    FutureUtils.getDone(future)
                } catch (e: ExecutionException) {
                    callback.resultFuture.setException(e.cause)
                    // The ExecutionException wrapper is dropped so the caller sees the original
                    // cause.
                    return
                } catch (e: RuntimeException) {
                    callback.resultFuture.setException(e)
                    return
                } catch (e: Error) {
                    callback.resultFuture.setException(e)
                    return
                }
                // The finished future's value is the service version. Example: version 3 with
                // `minVersion` 5 takes the rejecting branch.
                val version = value as Int
                val resultFuture = callback.resultFuture
                val client = callback.client
                val minVersion = callback.minVersion
                // In both branches an operation goes to the connection manager's handler with
                // message code 3. Only the rejecting branch fails `resultFuture` here. The
                // accepting branch passes `resultFuture` into the RequestOperation.
                if (version < minVersion) {
                    val manager = client.connectionManager
                    val clientCallback = client.callback
                    val operation = SimpleOperation(clientCallback)
                    val handler: Handler = manager.handler
                    handler.sendMessage(handler.obtainMessage(3, operation))
                    resultFuture.setException(ApiVersionException(version, minVersion))
                } else {
                    val manager = client.connectionManager
                    val request = callback.request
                    val clientCallback = client.callback
                    val operation = RequestOperation(client, clientCallback, request, resultFuture)
                    val handler: Handler = manager.handler
                    handler.sendMessage(handler.obtainMessage(3, operation))
                }
                return
            }
            // Kind 1 runs the Callable in `first` and completes the Task held by the handle
            // in `second`.
            1 -> {
                val handle = second as CompletionHandle
                val taskResult = handle.target as Task<Any?>
                try {
                    // trySetResult returns false if the task is already complete. The
                    // IllegalStateException thrown then is itself an Exception, so the last catch
                    // below passes it to `handle.fail`.
                    if (!taskResult.trySetResult((first as Callable<*>).call())) {
                        throw IllegalStateException("Cannot set the result of a completed task.")
                    }
                } catch (e: CancellationException) {
                    // The CancellationException catch must stay before the Exception catch,
                    // because CancellationException is a subclass of IllegalStateException. A
                    // cancelled callable cancels the task. If the task is already complete, this
                    // IllegalStateException leaves `run`.
                    if (!taskResult.trySetCanceled()) {
                        throw IllegalStateException("Cannot cancel a completed task.")
                    }
                } catch (e: Exception) {
                    handle.fail(e)
                }
                return
            }
            // Kind 2 resumes a cancellable coroutine continuation with the outcome of a future
            // that is already done.
            2 -> {
                val continuation = first as CancellableContinuation<Any?>
                val future: BaseFuture<*> = second as SettableTaskFuture<*>
                // A cancelled future cancels the continuation with no cause instead of resuming
                // it.
                if (future.state is CancelledState) {
                    continuation.cancel(null)
                } else {
                    try {
                        continuation.resumeWith(Result.success(FutureUtils.getDone(future)))
                    } catch (e: ExecutionException) {
                        // Failures resume the continuation with the unwrapped cause, so the
                        // awaiting code sees the original exception.
                        val cause = e.cause!!
                        continuation.resumeWith(Result.failure(cause))
                    }
                }
                return
            }
            // Kind 3 is a worker loop for a BoundedDispatcher. `second` holds the current Runnable
            // and `first` the dispatcher that supplies further tasks.
            3 -> {
                try {
                    var count = 0
                    while (true) {
                        try {
                            (second as Runnable).run()
                        } catch (e: Throwable) {
                            // A failing task is passed to the coroutine exception handler with an
                            // empty context, so one bad task does not end the loop.
                            handleCoroutineException(EmptyCoroutineContext, e)
                        }
                        // A null from nextTask means the queue is empty, and the worker ends here.
                        val next = (first as BoundedDispatcher).nextTask()
                        if (next == null) {
                            return
                        }
                        // `second` is replaced with the next task. A re-dispatched copy of this
                        // object therefore resumes with that task.
                        second = next
                        // After 16 tasks, give the thread back when the delegate wants a fresh dispatch.
                        if (++count >= 16) {
                            val dispatcher = first as BoundedDispatcher
                            if (DispatcherSupport.isDispatchNeeded(dispatcher.delegate, dispatcher)) {
                                // This object is re-dispatched and the current call returns, so
                                // other work on the delegate can run. `count` is local, so the new
                                // run starts again from 0. Example: with 40 queued tasks, this
                                // call runs 16, and the next call picks up at the 17th.
                                DispatcherSupport.dispatchSafely(dispatcher.delegate, dispatcher, this)
                                return
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Only a throwable escaping the loop (from nextTask or dispatching) lowers the
                    // running-worker count. The count is changed under the dispatcher's worker
                    // lock, and the throwable is rethrown.
                    val dispatcher = first as BoundedDispatcher
                    synchronized(dispatcher.workerLock) {
                        BoundedDispatcher.RUNNING_WORKERS.decrementAndGet(dispatcher)
                    }
                    throw e
                }
            }
            // Kind 4 stores `first` as the token on the recreation callbacks in `second`.
            4 -> {
                (second as RecreationCallbacks).token = first
                return
            }
            // Kind 5 detaches the recreation callbacks in `first` from the Application in
            // `second`.
            5 -> {
                (second as Application).unregisterActivityLifecycleCallbacks(first as RecreationCallbacks)
                return
            }
            // Kind 6 calls the activity stop method through reflection. `second` is the receiver
            // and `first` the first argument. The variant that takes a reason string is preferred
            // when it was found.
            6 -> {
                try {
                    val method = ActivityRecreation.stopMethodWithReason
                    if (method != null) {
                        method.invoke(second, first, false, "AppCompat recreation")
                    } else {
                        ActivityRecreation.stopMethod.invoke(second, first, false)
                    }
                } catch (e: RuntimeException) {
                    // Only a plain RuntimeException (not a subclass) whose message starts with
                    // "Unable to stop" is rethrown. Any other RuntimeException is dropped without
                    // a log.
                    if (e.javaClass == RuntimeException::class.java && e.message != null && e.message!!.startsWith("Unable to stop")) {
                        throw e
                    }
                } catch (e: Throwable) {
                    // Other throwables, such as reflection errors, are logged and not rethrown.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e)
                }
                return
            }
            // Kinds 7, 9, 11 and 12 report a service timeout. Each logs the failure on the billing
            // connection with its own code pair, then delivers SERVICE_TIMEOUT to the callback in
            // `first`.
            7 -> {
                val client = second as BillingConnection
                val callback = first as BillingResultCallback
                val result = BillingResults.SERVICE_TIMEOUT
                client.logFailure(24, 3, result)
                callback.onResult(result)
                return
            }
            // Kind 8 forwards a billing outcome to the purchase-update listener, if the broadcast
            // manager has one.
            8 -> {
                val client = second as BillingConnection
                val result = first as BillingOutcome
                if (client.broadcastManager.purchasesListener != null) {
                    client.broadcastManager.purchasesListener.onPurchasesUpdated(result, null)
                } else {
                    BillingLogger.warn("BillingClient", "No valid listener is set in BroadcastManager")
                }
                return
            }
            9 -> {
                val client = second as BillingConnection
                val callback = first as PurchaseResultCallback
                val result = BillingResults.SERVICE_TIMEOUT
                client.logFailure(24, 13, result)
                callback.onResult(result)
                return
            }
            // Kind 10 is a time limit for an async task. If the future has not finished or been
            // cancelled, it is cancelled with interruption, and then the optional Runnable in
            // `first` runs.
            10 -> {
                val future = second as Future<*>
                if (!future.isDone && !future.isCancelled) {
                    val runnable = first as Runnable?
                    future.cancel(true)
                    BillingLogger.warn("BillingClient", "Async task is taking too long, cancel it!")
                    // A null Runnable is allowed, and only the cancellation happens.
                    runnable?.run()
                }
                return
            }
            11 -> {
                val client = second as BillingConnection
                val listener = first as DetailsResponseListener
                val result = BillingResults.SERVICE_TIMEOUT
                client.logFailure(24, 7, result)
                val emptyList = emptyList<Any?>()
                // The listener always gets a HolderNode built from the same empty list, so it
                // never receives null data on timeout.
                listener.onResponse(result, HolderNode(emptyList, emptyList))
                return
            }
            12 -> {
                val client = second as BillingConnection
                val callback = first as SharedCallback
                val result = BillingResults.SERVICE_TIMEOUT
                client.logFailure(24, 9, result)
                callback.deliver(result, emptyList<Any?>())
                return
            }
            // Kind 13 reports setup completion. Any throwable from the listener is caught, so a
            // failing listener cannot escape the runnable.
            13 -> {
                val callback = second as SharedCallback
                val billingResult = first as BillingOutcome
                try {
                    val listener = (callback.owner as BillingConnection).setupListener
                    listener.onSetupFinished(billingResult)
                    return
                } catch (e: Throwable) {
                    BillingLogger.error("BillingClient", "Exception calling onBillingSetupFinished.", e)
                    return
                }
            }
            // Kind 14 handles the outcome of a client connection attempt. It does nothing if the
            // manager no longer tracks a connection for the API key.
            14 -> {
                val outcome = second as ConnectionOutcome
                val state = first as ClientConnectionState
                val client = state.client
                val connection = state.apiManager.connections[state.apiKey]
                if (connection != null) {
                    // Status 0 means success. `ready` is set before requesting the service so that
                    // kind 15 can tell the client is connected.
                    if (outcome.statusCode == 0) {
                        state.ready = true
                        // With sign-in required, the service is requested only if kind 15 has
                        // already stored an accessor. Otherwise kind 15 makes the request when it
                        // stores one. Whichever runs second makes the call.
                        if (client.requiresSignIn()) {
                            if (state.ready) {
                                val accessor = state.accountAccessor
                                if (accessor != null) {
                                    client.getRemoteService(accessor, state.scopes as Set<*>)
                                }
                            }
                        } else {
                            try {
                                client.getRemoteService(null, client.defaultScopes())
                            } catch (e: SecurityException) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e)
                                client.disconnect("Failed to get service from broker.")
                                connection.onFailure(ConnectionOutcome(10, null, null), null)
                            }
                        }
                    } else {
                        connection.onFailure(outcome, null)
                    }
                }
                return
            }
            // Kind 15 handles a sign-in response for the connection state held by the coordinator.
            // Every path ends by disconnecting the sign-in client.
            15 -> {
                val coordinator = first as SignInCoordinator
                val response = second as SignInResponse
                val outcome = response.connectionResult
                if (outcome.statusCode == 0) {
                    val accountResponse = response.accountResponse
                    Checks.checkNotNull(accountResponse)
                    val accountOutcome = accountResponse.connectionResult
                    // Sign-in succeeded but resolving the account failed. The account result is
                    // reported as the connection failure, and the method returns after
                    // disconnecting.
                    if (accountOutcome.statusCode != 0) {
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: $accountOutcome", Exception())
                        coordinator.connectionState.onConnectionFailed(accountOutcome)
                        coordinator.signInClient.disconnect()
                        return
                    }
                    val state = coordinator.connectionState
                    val binder: IBinder? = accountResponse.accountAccessorBinder
                    val accessor: AccountAccessor?
                    if (binder == null) {
                        accessor = null
                    } else {
                        // A binder in the same process returns its local AccountAccessor directly.
                        // Otherwise calls go through a proxy over the binder.
                        val localInterface: IInterface? = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor")
                        accessor = if (localInterface is AccountAccessor) localInterface else AccountAccessorProxy(binder)
                    }
                    val scopes = coordinator.requiredScopes
                    // Accessor and scopes are stored so that kind 14 can use them if the
                    // connection is not ready yet. If it is ready, the service is requested now.
                    if (accessor != null && scopes != null) {
                        state.accountAccessor = accessor
                        state.scopes = scopes
                        if (state.ready) {
                            state.client.getRemoteService(accessor, scopes)
                        }
                    } else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", Exception())
                        // A missing accessor or missing scopes is treated as a connection failure
                        // with status 4.
                        state.onConnectionFailed(ConnectionOutcome(4, null, null))
                    }
                } else {
                    coordinator.connectionState.onConnectionFailed(outcome)
                }
                coordinator.signInClient.disconnect()
                return
            }
            // Kind 16 accepts clients on the local server socket until it closes. Each accepted
            // socket is passed to `handleClient`.
            16 -> {
                val server = first as LocalServer
                val socket: ServerSocket = server.serverSocket
                try {
                    while (!socket.isClosed) {
                        LocalServer.handleClient(server, socket.accept())
                    }
                } catch (e: IOException) {
                    // Closing the socket makes accept throw IOException. That case ends the loop
                    // silently. Only errors while the socket is still open reach the error
                    // listener.
                    if (!socket.isClosed) {
                        (second as ServerErrorListener).onError(server.id, e)
                    }
                }
                return
            }
            // Kind 17 delivers a loaded Typeface to the font callback behind the handle. If there
            // is no callback, nothing happens.
            17 -> {
                val handle = second as CompletionHandle
                val typeface = first as Typeface
                val fontCallback = handle.target as FontCallback?
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved(typeface)
                }
                return
            }
            18 -> {
                (second as ValueConsumer).accept(first)
                return
            }
            // Kinds 19 to 21 call the listener of a ListenerEntry while holding the entry's lock.
            // Delivery is then serialized with other code that takes that lock.
            19 -> {
                val entry = first as ListenerEntry
                synchronized(entry.lock) {
                    (entry.listener as CompleteListener).onComplete(second as PendingTask)
                }
                return
            }
            20 -> {
                val entry = first as ListenerEntry
                val task = second as PendingTask
                synchronized(entry.lock) {
                    val listener = entry.listener as FailureListener
                    val failure = task.failure()
                    // Failure delivery requires the task to hold a failure. A null failure stops
                    // at the check before the listener is called.
                    Checks.checkNotNull(failure)
                    listener.onFailure(failure)
                }
                return
            }
            21 -> {
                val entry = first as ListenerEntry
                val task = second as PendingTask
                synchronized(entry.lock) {
                    val handler = entry.listener as SuccessHandler
                    val result = task.result()
                    // The task's result completes the pending call held by the success handler.
                    WatchModule.completeCall(handler.call, result)
                }
                return
            }
            22 -> {
                ScanHandler.handleScanResult((first as ScanCallbackWrapper).handler, second as ScanResult)
                return
            }
            // Kind 23 handles a batch of scan results one at a time with the same handler as kind
            // 22. An empty batch does nothing.
            23 -> {
                val scanResults = second as List<ScanResult>
                if (!scanResults.isEmpty()) {
                    for (scanResult in scanResults) {
                        ScanHandler.handleScanResult((first as ScanCallbackWrapper).handler, scanResult)
                    }
                }
                return
            }
            // Kind 24 runs one queued BLE command. An Exception from it finishes the command so
            // the queue can move on. Errors are not caught.
            24 -> {
                try {
                    (second as Runnable).run()
                    return
                } catch (e: Exception) {
                    Log.d("RNBleManager", "Error, command exception")
                    (first as CommandQueue).finishCommand()
                    return
                }
            }
            25 -> {
                // Kinds 25 to 28 and the final branch look up the listener registered for the
                // named callback. If none is registered, the event is dropped.
                val listener = (first as ListenerDispatcher).listenerFor("onConnectedNodes")
                listener?.onConnectedNodes(second as List<*>)
                return
            }
            26 -> {
                val listener = (first as ListenerDispatcher).listenerFor("onConnectedCapabilityChanged")
                listener?.onCapabilityChanged(second as CapabilityChange)
                return
            }
            27 -> {
                val listener = (first as ListenerDispatcher).listenerFor("onNotificationReceived")
                listener?.onNotificationReceived(second as NotificationEvent)
                return
            }
            28 -> {
                val listener = (first as ListenerDispatcher).listenerFor("onEntityUpdate")
                listener?.onEntityUpdate(second as EntityUpdate)
                return
            }
            else -> {
                // This branch handles kind 29 and any kind not matched above. The event goes first
                // to the listener and then to its channel callback.
                val listener = (first as ListenerDispatcher).listenerFor("onChannelEvent")
                if (listener != null) {
                    val event = second as ChannelEvent
                    event.deliverTo(listener)
                    event.deliverTo(listener.channelCallback())
                }
                return
            }
        }
    }

    /**
     * Only kind 0 gets a custom description. Other kinds use the default Object string.
     */
    override fun toString(): String {
        if (this.kind != 0) {
            return super.toString()
        }
        // The description is built as a chain of nodes. A new node is linked after the current
        // tail, becomes the tail, and holds the version-check callback as its value.
        val builder = DescriptionBuilder(DispatchTask::class.java.simpleName)
        val callback = first as VersionCheckCallback
        val holder = HolderNode()
        val tail = builder.tail as HolderNode
        tail.next = holder
        builder.tail = holder
        holder.value = callback
        return builder.toString()
    }
}
