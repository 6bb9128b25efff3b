/*
 * Drives DispatchTask with listener-style payloads and related helpers, recording every callback
 * into one shared log so each test can compare the exact order of deliveries. Some deliveries
 * happen directly inside run(), while others are posted to the main looper and appear only after
 * idle() drains it. Wear events go through a ListenerDispatcher that routes each event by the name
 * it was registered under.
 */
package app.tasks

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import asynctasks.CompleteListener
import asynctasks.FailureListener
import asynctasks.ListenerEntry
import asynctasks.PendingTask
import ble.CommandQueue
import ble.ScanCallbackWrapper
import ble.ScanHandler
import calls.PendingCall
import com.facebook.react.bridge.Promise
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wearbridge.SuccessHandler
import weardata.CapabilityChange
import weardata.ChannelEvent
import weardata.EntityUpdate
import weardata.NotificationEvent
import wearlistener.ChannelCallback
import wearlistener.ListenerDispatcher
import wearlistener.WearEventListener

@RunWith(RobolectricTestRunner::class)
class DispatchTaskEventKindsTest {
    /**
     * JUnit creates a new test instance for each test, so this log starts empty every time.
     */
    private val log = mutableListOf<Any?>()

    /**
     * Runs every task queued on the main looper, which is when posted deliveries take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a scan result for the given device address with RSSI -50, no scan record and
     * timestamp 0.
     */
    private fun scan(a: String) = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(a), null, -50, 0L)

    /**
     * Each callback logs the prefix n followed by the value, so the log shows which listener
     * received which event.
     */
    private fun listener(n: String) = object : WearEventListener {
        override fun onConnectedNodes(nodes: List<*>) { log += "$n $nodes" }
        override fun onCapabilityChanged(change: CapabilityChange) { log += "$n $change" }
        override fun onNotificationReceived(event: NotificationEvent) { log += "$n $event" }
        override fun onEntityUpdate(update: EntityUpdate) { log += "$n $update" }
        override fun onChannelEvent(event: ChannelEvent) { log += "$n $event" }
        // The callback logs with the prefix cb, which separates its entry from the listener's own
        // channel entry.
        override fun channelCallback() = ChannelCallback { log += "cb $it" }
    }

    @Test
    fun completeListenerAndSuccessHandlerGetTheTask() {
        val t = PendingTask().apply { setResult("ok") }
        // Kind 19 hands the task itself to the CompleteListener, so the log gets t; kind 21 passes
        // the task's result through SuccessHandler to the promise, which logs "ok".
        DispatchTask(19, ListenerEntry(CompleteListener { log += it }), t, false).run()
        val promise = object : Promise { override fun resolve(value: Any?) { log += value } }
        DispatchTask(21, ListenerEntry(SuccessHandler(PendingCall(promise))), t, false).run()
        assertEquals(listOf(t, "ok"), log)
    }

    @Test
    fun failureListenerGetsFailureOnlyWhenThereIsOne() {
        // The failure listener is posted, so e shows up in the log only after idle().
        val t = PendingTask().addOnFailureListener { log += it }
        val e = Exception("x")
        t.setFailure(e)
        idle()
        assertEquals(listOf<Any?>(e), log)
        val ok = PendingTask().apply { setResult(1) }
        // On a successful task, kind 20 throws a NullPointerException before the listener logs
        // anything, so the log still holds only e.
        assertThrows(NullPointerException::class.java) {
            DispatchTask(20, ListenerEntry(FailureListener { log += it }), ok, false).run()
        }
        assertEquals(1, log.size)
    }

    @Test
    fun scanResultsLandByAddress() {
        val h = ScanHandler()
        val w = ScanCallbackWrapper(h)
        val a = scan("00:11:22:33:44:55")
        val b = scan("00:11:22:33:44:66")
        val c = scan("00:11:22:33:44:77")
        // Single and batch results are both posted rather than applied in place, so the map stays
        // empty until the looper runs.
        w.onScanResult(1, a)
        w.onBatchScanResults(emptyList())
        assertTrue(h.peripherals.isEmpty())
        idle()
        assertEquals(mapOf(a.device.address to a), h.peripherals)
        w.onBatchScanResults(listOf(b, c))
        idle()
        // Entries keep insertion order and are keyed by device address, giving a, b, c.
        assertEquals(listOf(a, b, c), h.peripherals.values.toList())
        assertSame(c, h.peripherals["00:11:22:33:44:77"])
    }

    @Test
    fun commandsRunOneAtATimeAndAThrowingOneFinishes() {
        val q = CommandQueue()
        q.enqueue { log += "a" }
        // The queue runs one command at a time until finishCommand is called; after that, even
        // though b throws, c still runs.
        q.enqueue { log += "b"; throw IllegalStateException() }
        q.enqueue { log += "c" }
        idle()
        // Only a has run, because b waits for a finishCommand call.
        assertEquals(listOf("a"), log)
        q.finishCommand()
        idle()
        assertEquals(listOf("a", "b", "c"), log)
    }

    @Test
    fun wearEventsReachListenerOfTheirNameOrAreDropped() {
        val d = ListenerDispatcher()
        val cap = CapabilityChange("hr", listOf("n1"))
        val note = NotificationEvent("n1", "hi")
        val upd = EntityUpdate("e", "v")
        // The constructor picks the kind from the payload type: a node list, a capability change,
        // a notification and an entity update.
        val tasks = listOf(DispatchTask(d, arrayListOf("n1")), DispatchTask(d, cap), DispatchTask(d, note), DispatchTask(d, upd))
        tasks.forEach { it.run() }
        // With no listener registered under the matching name, each event is dropped without
        // logging.
        assertTrue(log.isEmpty())
        // The capability change is routed under the name onConnectedCapabilityChanged, which
        // differs from the listener method that receives it.
        val names = listOf("onConnectedNodes", "onConnectedCapabilityChanged", "onNotificationReceived", "onEntityUpdate")
        names.forEach { d.register(it, listener(it)) }
        tasks.forEach { it.run() }
        assertEquals(listOf("${names[0]} [n1]", "${names[1]} $cap", "${names[2]} $note", "${names[3]} $upd"), log)
    }

    @Test
    fun channelEventReachesListenerThenItsChannelCallback() {
        val d = ListenerDispatcher()
        val ev = ChannelEvent("c", 1)
        // Dropped, because nothing is registered under onChannelEvent yet.
        DispatchTask(d, ev).run()
        assertTrue(log.isEmpty())
        d.register("onChannelEvent", listener("L"))
        DispatchTask(d, ev).run()
        // The listener gets the event first, then the callback returned by channelCallback
        // receives the same event.
        assertEquals(listOf("L $ev", "cb $ev"), log)
    }
}
