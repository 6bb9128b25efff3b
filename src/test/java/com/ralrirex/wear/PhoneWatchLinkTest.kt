/*
 * Tests the phone side of the watch link: credential publishing, workout snapshots that drive the
 * heart-rate request, incoming watch messages and the periodic tick. setUp resets the singleton
 * and the shared Wearable fixtures, so each test starts with one connected node called watch and
 * no sent messages, and it collects emitted events in events. Watch messages go through the
 * listener service and take effect once the main looper is drained; idle with seconds advances the
 * clock to fire delayed work.
 */
package com.ralrirex.wear

import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ralrirex.MainApplication
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PhoneWatchLinkTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private lateinit var link: PhoneWatchLink
    private val listener = Robolectric.setupService(PhoneWatchListener::class.java)
    private val events = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun setUp() {
        // The link is a process-wide singleton: each test starts from a new one on its own application.
        PhoneWatchLink::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Wearable.connectedNodes.clear()
        // The default peer for every test, connected so that select can address it.
        Wearable.connectedNodes.add("watch")
        Wearable.dataItems.clear()
        link = PhoneWatchLink.get(app)
        link.select("watch")
        link.emit = { name, value -> events.add(name to value) }
        // Cleared after select, so each test counts only its own messages.
        Wearable.sentMessages.clear()
    }

    private fun now() = System.currentTimeMillis()

    /**
     * Advances the main looper clock by the given seconds, which runs delayed work such as the
     * tick and command expiry.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun deliver(path: String, body: Any, node: String = "watch") {
        listener.onMessageReceived(MessageEvent(node, path, body.toString().toByteArray()))
        idle()
    }

    /**
     * Decodes the JSON body of each message sent on the path, in send order.
     */
    private fun sent(path: String) = Wearable.sentMessages.filter { it.path == path }.map { JSONObject(String(it.data)) }

    private fun workout(enabled: Boolean = true, sentAt: Long = now()) =
        JSONObject().put("id", "w1").put("sentAt", sentAt).put("enabled", enabled).put("sensorActive", true)

    private fun pulse(requestID: String) =
        JSONObject().put("state", "streaming").put("requestID", requestID).put("bpm", 80.0).put("sampledAt", now())

    private fun state() = link.snapshot().getString("state")

    /**
     * Reads the credentials data item published for the node; getValue throws if none exists.
     */
    private fun credentials(node: String) = JSONObject(Wearable.dataItems.getValue("/ralrirex/credentials/$node")["json"]!!)

    @Test
    fun selectPublishesCredentialsAndBlanksTheOldNode() {
        Wearable.connectedNodes.add("other")
        link.updateCredentials(JSONObject().put("token", "t1").put("accountID", "a1"))
        Wearable.sentMessages.clear()
        link.select("other")
        // Switching nodes overwrites the old node's credentials with an empty token.
        assertEquals("", credentials("watch").getString("token"))
        assertEquals("t1", credentials("other").getString("token"))
        assertTrue(credentials("other").has("issuedAt"))
        // The old node gets blank credentials first, then the new node gets state followed by
        // credentials.
        assertEquals(
            listOf("watch /ralrirex/credentials/", "other /ralrirex/state", "other /ralrirex/credentials/"),
            Wearable.sentMessages.map { "${it.node} ${it.path}" },
        )
    }

    @Test
    fun credentialsArePublishedOnlyWhenTheyChange() {
        link.updateCredentials(JSONObject().put("token", "t2"))
        // A differing issuedAt alone does not count as a change, so only one publish happens.
        link.updateCredentials(JSONObject().put("token", "t2").put("issuedAt", 5))
        assertEquals(1, sent("/ralrirex/credentials/").size)
        assertEquals("t2", credentials("watch").getString("token"))
    }

    @Test
    fun workoutSnapshotsStartAndStopTheHeartRateRequest() {
        // A workout with an empty id does not start a request.
        link.updateWorkout(JSONObject().put("id", "").put("sentAt", now()).put("enabled", true).put("sensorActive", true))
        assertEquals("idle", state())
        val sentAt = now()
        link.updateWorkout(workout(sentAt = sentAt))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("starting", state())
        assertTrue(wakeLock.isHeld)
        // This has the same sentAt as the previous snapshot, so the disable is ignored.
        link.updateWorkout(workout(enabled = false, sentAt = sentAt))
        assertEquals("starting", state())
        // A newer sentAt applies the disable, which ends the request and releases the wake lock.
        link.updateWorkout(workout(enabled = false, sentAt = sentAt + 1))
        assertEquals("idle", state())
        assertFalse(wakeLock.isHeld)
        assertEquals("w1", sent("/ralrirex/state").last().getJSONObject("workout").getString("id"))
    }

    @Test
    fun refreshRequestStartsTheReactHostAndSendsState() {
        deliver("/ralrirex/request", JSONObject())
        // A refresh request emits WatchWorkoutRefresh, starts the React host and replies with
        // state once.
        assertEquals(listOf("WatchWorkoutRefresh"), events.map { it.first })
        assertTrue(app.reactHost.started)
        assertEquals(1, sent("/ralrirex/state").size)
    }

    @Test
    fun commandsAreEmittedAnsweredCachedOrRefused() {
        link.updateWorkout(workout(enabled = false))
        val command = JSONObject().put("id", "c1").put("action", "pause").put("workoutID", "w1").put("sentAt", now())
        deliver("/ralrirex/command", command)
        // A repeated id is not emitted a second time.
        deliver("/ralrirex/command", command)
        val emitted = events.filter { it.first == "WatchWorkoutCommand" }.map { it.second }
        assertEquals(1, emitted.size)
        // The command expires about 6 seconds after arrival, checked within a 1 second tolerance.
        assertEquals(now() + 6000.0, emitted[0].getLong("expiresAt").toDouble(), 1000.0)
        link.complete("c1", "paused")
        // After completion, a repeated id is answered again with the same result.
        deliver("/ralrirex/command", command)
        // A command for workout w0 rather than the current w1 is answered stale.
        deliver("/ralrirex/command", JSONObject(command.toString()).put("id", "c2").put("workoutID", "w0"))
        // c3 is emitted but never completed, so once 8 seconds pass it is answered unavailable.
        deliver("/ralrirex/command", JSONObject(command.toString()).put("id", "c3"))
        idle(8)
        assertEquals(
            listOf("c1 paused", "c1 paused", "c2 stale", "c3 unavailable"),
            sent("/ralrirex/result").map { "${it.getString("id")} ${it.getString("result")}" },
        )
    }

    @Test
    fun freshMediaCommandPressesTheKeyAndStateIsSentEitherWay() {
        // Sent 6 seconds ago, this command presses no key, yet state is still sent.
        deliver("/ralrirex/media", JSONObject().put("action", "next").put("sentAt", now() - 6000))
        deliver("/ralrirex/media", JSONObject().put("action", "next").put("sentAt", now()))
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.map { it.action })
        assertEquals(setOf(KeyEvent.KEYCODE_MEDIA_NEXT), keys.map { it.keyCode }.toSet())
        // One state message follows each media command, whether fresh or not.
        assertEquals(2, sent("/ralrirex/state").size)
    }

    @Test
    fun heartRateReadingsOfTheCurrentRequestAreStreamed() {
        link.updateWorkout(workout())
        val requestID = link.snapshot().getString("requestID")
        deliver("/ralrirex/sensor", pulse(requestID))
        assertEquals("streaming", state())
        // A reading for a different request ID is ignored, so bpm stays 80.
        deliver("/ralrirex/sensor", pulse("another").put("bpm", 90.0))
        assertEquals(80.0, link.snapshot().getDouble("bpm"), 0.0)
        deliver("/ralrirex/sensor", JSONObject().put("requestID", requestID).put("state", "unsupported"))
        // A non-streaming state for the current request is passed on to the JavaScript side.
        assertEquals("unsupported", events.last().second.getString("state"))
    }

    @Test
    fun tickResendsStateWaitsForReadingsAndEndsWhenTheWorkoutIsStale() {
        link.updateWorkout(workout())
        val sentBefore = sent("/ralrirex/state").size
        // After 5 seconds without readings, the tick moves the state to waiting and resends it.
        idle(5)
        assertEquals("waiting", state())
        assertEquals(sentBefore + 1, sent("/ralrirex/state").size)
        link.select(null)
        link.select("watch")
        // A workout sent 20 seconds ago still starts, but the next tick ends it as stale and
        // clears requestID.
        link.updateWorkout(workout(sentAt = now() - 20000))
        assertEquals("starting", state())
        idle(5)
        assertEquals("idle", state())
        assertEquals(JSONObject.NULL, link.snapshot().get("requestID"))
    }

    @Test
    fun retryRestartsTheRequestAndDetachEndsIt() {
        // Retry without an active workout leaves the state idle.
        link.retry("run")
        assertEquals("idle", state())
        link.updateWorkout(workout())
        val first = link.snapshot().getString("requestID")
        val revision = link.snapshot().getLong("revision")
        // Retry issues a new request ID with the given sport and raises the revision by 2.
        link.retry("run")
        val sensor = sent("/ralrirex/state").last().getJSONObject("sensor")
        assertEquals("run", sensor.getString("sport"))
        assertNotEquals(first, sensor.getString("requestID"))
        assertEquals(sensor.getString("requestID"), link.snapshot().getString("requestID"))
        assertEquals(revision + 2, link.snapshot().getLong("revision"))
        // detach ends the request and clears the emit hook.
        link.detach()
        assertEquals("idle", state())
        assertEquals(null, link.emit)
    }

    @Test
    fun failedSendWhileActiveReportsReconnecting() {
        link.updateWorkout(workout())
        // With no connected node the send fails, and the active request reports reconnecting.
        Wearable.connectedNodes.clear()
        deliver("/ralrirex/request", JSONObject())
        assertEquals("reconnecting", state())
    }

    @Test
    fun foreignAndUndecodableMessagesAreDropped() {
        // Messages from a node other than the selected one are ignored.
        deliver("/ralrirex/request", JSONObject(), node = "stranger")
        // A body that is not a JSON object is dropped with no reply and no emitted event.
        deliver("/ralrirex/request", "[not an object]")
        assertTrue(events.isEmpty())
        assertTrue(Wearable.sentMessages.isEmpty())
        assertFalse(app.reactHost.started)
    }
}
