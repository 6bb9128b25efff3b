/*
 * Checks DispatchTask kinds 4 to 16, which cover activity recreation callbacks, billing connection
 * timeouts and updates, API connection and sign-in outcomes, and a local socket server. Each test
 * builds its target objects directly, runs one task synchronously, and inspects fields, logs
 * captured by ShadowLog, or recorded requests and failures. The ClientConnectionState helpers
 * register one ApiConnection under ApiKey("k"), and whether that entry still exists decides if
 * kind 14 applies an outcome.
 */
package app.tasks

import accounts.AccountAccessor
import accounts.AccountAccessorProxy
import android.app.Activity
import android.app.Application
import android.os.Binder
import android.os.IBinder
import apiclient.ApiClient
import apimanager.ApiConnection
import apimanager.ApiKey
import apimanager.ApiManager
import apimanager.SignInCoordinator
import billing.*
import billingbridge.PurchaseResultCallback
import callbacks.SharedCallback
import connectionresult.ConnectionOutcome
import localserver.LocalServer
import localserver.ServerErrorListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import recreation.RecreationCallbacks
import signin.AccountResponse
import signin.SignInResponse
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class DispatchTaskServiceKindsTest {
    /**
     * ok has code 0 and bad has code 8 with a message; they serve as the success and failure
     * inputs below.
     */
    private val ok = ConnectionOutcome(0, null, null)
    private val bad = ConnectionOutcome(8, null, "no")

    /**
     * Reads a private field by reflection, for state that has no public accessor.
     */
    private fun field(o: Any, c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(o)
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag)
    /**
     * The broadcast manager holds the optional purchase listener, and the setup listener defaults
     * to doing nothing.
     */
    private fun conn(l: PurchaseUpdateListener? = null, s: BillingSetupListener = BillingSetupListener {}) =
        BillingConnection(s, BroadcastManager(l))

    /**
     * Registers an ApiConnection under key k before creating the state, so failures can later be
     * looked up through the same key.
     */
    private fun state(signIn: Boolean, client: ApiClient = ApiClient(signIn, setOf("s"))): ClientConnectionState {
        val m = ApiManager()
        m.connections[ApiKey("k")] = ApiConnection()
        return ClientConnectionState(client, m, ApiKey("k"))
    }

    /**
     * Throws if the connection for the key has been removed.
     */
    private val ClientConnectionState.failures get() = apiManager.connections[apiKey]!!.failures

    @Test
    fun kind4StoresRecreationToken() {
        val callbacks = RecreationCallbacks(Activity())
        val token = Binder()
        // Kind 4 stores the binder on the callbacks as their token.
        DispatchTask(4, token, callbacks, false).run()
        assertSame(token, callbacks.token)
    }

    @Test
    fun kind5UnregistersRecreationCallbacks() {
        val app = RuntimeEnvironment.getApplication()
        val callbacks = RecreationCallbacks(Activity())
        app.registerActivityLifecycleCallbacks(callbacks)
        // This is the application's live list, so the removal below shows up in the same object.
        val list = field(app, Application::class.java, "mActivityLifecycleCallbacks") as List<*>
        assertTrue(callbacks in list)
        // Kind 5 unregisters the callbacks from the application.
        DispatchTask(5, callbacks, app, false).run()
        assertFalse(callbacks in list)
    }

    @Test
    fun kind6StopsActivityByReflection() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val thread = RuntimeEnvironment.getActivityThread()
        fun stopped() = field(activity, Activity::class.java, "mStopped")
        assertEquals(false, stopped())
        // Kind 6 stops the activity whose token matches, calling into the activity thread by
        // reflection.
        DispatchTask(6, activity.activityToken, thread, false).run()
        assertEquals(true, stopped())
        // An unknown binder makes the reflective call fail, and the InvocationTargetException is
        // logged under ActivityRecreator instead of thrown.
        DispatchTask(6, Binder(), thread, false).run()
        assertTrue(logs("ActivityRecreator").single().throwable is InvocationTargetException)
    }

    @Test
    fun timeoutsReachCallbacks() {
        val c = conn()
        val got = mutableListOf<Any>()
        // Kinds 7, 9, 11 and 12 each deliver a service-timeout result to their own callback type.
        DispatchTask(7, BillingResultCallback { got += it }, c, false).run()
        DispatchTask(9, PurchaseResultCallback { got += it }, c, false).run()
        DispatchTask(11, DetailsResponseListener { r, d -> got.addAll(listOf(r, d.found, d.missing)) }, c, false).run()
        DispatchTask(12, SharedCallback(c) { r, l -> got.addAll(listOf(r, l)) }, c, false).run()
        val t = BillingResults.SERVICE_TIMEOUT
        val e = emptyList<Any>()
        assertEquals(-3, t.responseCode)
        // Seven entries in order: t from kind 7, t from kind 9, t with empty found and missing
        // lists from kind 11, then t with an empty list from kind 12.
        assertEquals(listOf(t, t, t, e, e, t, e), got)
        // Each timeout is also logged with failure 24, and kinds 7, 9, 11 and 12 log operations 3,
        // 13, 7 and 9 in that order.
        assertEquals(listOf(3, 13, 7, 9).map { "Failure 24 in operation $it: $t" }, logs("BillingClient").map { it.msg })
    }

    @Test
    fun kind8PurchasesUpdate() {
        val updates = mutableListOf<Pair<BillingOutcome, List<*>?>>()
        val r = BillingOutcome(0, "")
        // Kind 8 passes the result and a null purchase list to the listener held by the broadcast
        // manager.
        DispatchTask(8, r, conn(PurchaseUpdateListener { result, purchases -> updates.add(result to purchases) }), false).run()
        assertEquals(listOf(r to null), updates)
        // Without a listener, the update is only logged.
        DispatchTask(8, r, conn(), false).run()
        assertEquals("No valid listener is set in BroadcastManager", logs("BillingClient").single().msg)
    }

    @Test
    fun kind10AsyncTimeLimit() {
        var runs = 0
        val pending = CompletableFuture<Int>()
        // Kind 10 cancels a future that is still pending and runs the runnable once.
        DispatchTask(10, Runnable { runs++ }, pending, false).run()
        assertTrue(pending.isCancelled)
        assertEquals(1, runs)
        val done = CompletableFuture.completedFuture(1)
        // A completed future is left alone and the runnable does not run, so runs stays 1.
        DispatchTask(10, Runnable { runs++ }, done, false).run()
        assertFalse(done.isCancelled)
        assertEquals(1, runs)
    }

    @Test
    fun kind13SetupFinished() {
        val got = mutableListOf<BillingOutcome>()
        val r = BillingOutcome(0, "")
        // Kind 13 reports the setup result to the setup listener of the connection inside the
        // SharedCallback.
        DispatchTask(13, r, SharedCallback(conn(s = { got += it })) { _, _ -> }, false).run()
        assertEquals(listOf(r), got)
        // An exception thrown by the setup listener is caught and logged rather than propagated.
        val failing = conn(s = { throw IllegalStateException() })
        DispatchTask(13, r, SharedCallback(failing) { _, _ -> }, false).run()
        assertTrue(logs("BillingClient").single().throwable is IllegalStateException)
    }

    @Test
    fun kind14ConnectionOutcome() {
        val plain = state(false)
        // Kind 14 with a success outcome marks the state ready, and without sign-in it requests
        // the remote service at once, with no accessor and the client's scopes.
        DispatchTask(14, plain, ok, false).run()
        assertTrue(plain.ready)
        assertEquals(listOf(null to setOf("s")), plain.client.serviceRequests)
        val signIn = state(true)
        // When sign-in is required and there is no accessor yet, the state becomes ready but no
        // service request is made.
        DispatchTask(14, signIn, ok, false).run()
        assertTrue(signIn.ready && signIn.client.serviceRequests.isEmpty())
        val accessor = AccountAccessorStub()
        signIn.accountAccessor = accessor
        signIn.scopes = setOf("x")
        // Once an accessor and scopes are set, the request uses them instead of the client's own
        // scopes.
        DispatchTask(14, signIn, ok, false).run()
        assertEquals(listOf(accessor to setOf("x")), signIn.client.serviceRequests)
        val refused = state(false, object : ApiClient(false, setOf()) {
            override fun getRemoteService(accessor: AccountAccessor?, scopes: Set<*>) = throw SecurityException()
        })
        // A SecurityException from getRemoteService disconnects the client with this reason and
        // records an outcome with code 10.
        DispatchTask(14, refused, ok, false).run()
        assertEquals("Failed to get service from broker.", refused.client.disconnectReason)
        assertEquals(listOf(ConnectionOutcome(10, null, null)), refused.failures)
        val failed = state(false)
        // A failed outcome is recorded as it is.
        DispatchTask(14, failed, bad, false).run()
        assertEquals(listOf(bad), failed.failures)
        val gone = state(false)
        // With the connection entry gone, the outcome is ignored: the state is not ready and no
        // request is made.
        gone.apiManager.connections.clear()
        DispatchTask(14, gone, ok, false).run()
        assertFalse(gone.ready)
        assertTrue(gone.client.serviceRequests.isEmpty())
    }

    @Test
    fun kind15SignInResponse() {
        // Every case must end with the sign-in client disconnected, whatever the outcome.
        fun signIn(r: ConnectionOutcome, a: ConnectionOutcome, b: IBinder?, ready: Boolean = false) = state(true).also {
            it.ready = ready
            val c = SignInCoordinator(it, setOf("x"))
            DispatchTask(15, c, SignInResponse(r, AccountResponse(a, b)), false).run()
            assertTrue(c.signInClient.disconnected)
        }
        val stub = AccountAccessorStub()
        // A binder whose local interface is an accessor is used directly; because the state is
        // ready, the service is requested with the sign-in scopes.
        val local = signIn(ok, ok, stub, true)
        assertSame(stub, local.accountAccessor)
        assertEquals(listOf(stub to setOf("x")), local.client.serviceRequests)
        val binder = Binder()
        // A plain binder is wrapped in a proxy, and because the state is not ready, no request
        // follows.
        val remote = signIn(ok, ok, binder)
        assertSame(binder, (remote.accountAccessor as AccountAccessorProxy).asBinder())
        assertTrue(remote.client.serviceRequests.isEmpty())
        // A failed account response records that response's own outcome.
        assertEquals(listOf(bad), signIn(ok, bad, stub).failures)
        // A success that carries no binder records an outcome with code 4.
        assertEquals(listOf(ConnectionOutcome(4, null, null)), signIn(ok, ok, null).failures)
        // A failed sign-in response is recorded even though its account response succeeded.
        assertEquals(listOf(bad), signIn(bad, ok, stub).failures)
    }

    @Test
    fun kind16AcceptLoop() {
        val errors = mutableListOf<Exception>()
        val server = LocalServer("a", 0)
        // start runs the accept loop on a thread named local-server- followed by the id.
        server.start { _, e -> errors += e }
        val thread = Thread.getAllStackTraces().keys.single { it.name == "local-server-a" }
        Socket(InetAddress.getLoopbackAddress(), server.serverSocket.localPort).use {
            // Polls for up to about five seconds until the accept thread has registered the
            // client.
            repeat(1000) { if (server.clients.isEmpty()) Thread.sleep(5) }
            assertEquals(1, server.clients.size)
        }
        // Closing the server socket ends the loop, and the error listener receives nothing from
        // the close.
        server.serverSocket.close()
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertTrue(errors.isEmpty())
        server.clients.forEach { it.close() }
        // A 1 ms accept timeout makes the accept in kind 16 fail quickly.
        val timed = LocalServer("b", 0).apply { serverSocket.soTimeout = 1 }
        var got: Pair<String, Exception>? = null
        // Kind 16 runs the accept on the calling thread and reports the failure together with the
        // server id.
        DispatchTask(16, timed, ServerErrorListener { id, e -> got = id to e }, false).run()
        timed.serverSocket.close()
        assertEquals("b", got!!.first)
        assertTrue(got!!.second is SocketTimeoutException)
    }
}

/** An account accessor in this process, found by its binder's local interface. */
private class AccountAccessorStub : Binder(), AccountAccessor {
    /**
     * Attaching this interface makes queryLocalInterface return the object itself, which is how a
     * local accessor differs from a plain binder in kind 15.
     */
    init {
        attachInterface(this, "com.google.android.gms.common.internal.IAccountAccessor")
    }

    override fun asBinder(): IBinder = this
}
