/*
 * Runs one scripted exchange between the phone link and a connected watch, printing what happened
 * rather than asserting. The script selects the watch, feeds credentials and a workout the way the
 * JavaScript side would, then delivers watch messages through the listener service and drains the
 * main looper after each one. The emit hook answers any workout command with "paused", so the
 * command round trip completes within the run.
 */
package com.ralrirex

import android.os.Looper
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ralrirex.wear.PhoneWatchLink
import com.ralrirex.wear.PhoneWatchListener
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android's part is played by Robolectric, the watch's by the Wearable stand-in and the
 * app's JavaScript by calls on the link. Prints what the phone sends to the watch and what it emits.
 * Run with `mvn -B -q test -Dtest=WatchExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WatchExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The node is connected before select, so the link can address it.
        Wearable.connectedNodes.add("watch-1")
        val service = Robolectric.setupService(PhoneWatchListener::class.java)
        val link = PhoneWatchLink.get(app)
        link.select("watch-1")
        link.emit = { name, value ->
            println("emit  $name $value")
            if (name == "WatchWorkoutCommand") link.complete(value.getString("id"), "paused")
        }
        val now = System.currentTimeMillis()
        link.updateCredentials(JSONObject().put("token", "demo-token").put("accountID", "rider-7"))
        link.updateWorkout(JSONObject().put("id", "ride-1").put("sentAt", now).put("enabled", true).put("sensorActive", true))
        // The sensor message below carries this current request ID; per PhoneWatchLinkTest, a
        // reading with any other ID is ignored.
        val requestID = link.snapshot().getString("requestID")
        fun watchSays(path: String, body: JSONObject) {
            service.onMessageReceived(MessageEvent("watch-1", path, body.toString().toByteArray()))
            // Message handling is posted to the main looper, so each delivery is followed by idle.
            shadowOf(Looper.getMainLooper()).idle()
        }
        watchSays("/ralrirex/request", JSONObject())
        watchSays("/ralrirex/sensor", JSONObject().put("state", "streaming").put("requestID", requestID).put("bpm", 128).put("sampledAt", System.currentTimeMillis()))
        watchSays("/ralrirex/command", JSONObject().put("id", "cmd-1").put("action", "pause").put("workoutID", "ride-1").put("sentAt", now))
        watchSays("/ralrirex/media", JSONObject().put("action", "toggle").put("sentAt", now))
        val keys = shadowOf(app.getSystemService(android.media.AudioManager::class.java)).dispatchedMediaKeyEvents
        // Action 0 is KeyEvent.ACTION_DOWN, and any other action prints as up.
        println("media keys pressed (code down/up): ${keys.map { "${it.keyCode} ${if (it.action == 0) "down" else "up"}" }}")
        println("React host started: ${app.reactHost.started}")
        // Lists every message sent during the run, in send order, with its body as text.
        Wearable.sentMessages.forEach { println("sent  ${it.node} ${it.path} ${String(it.data)}") }
    }
}
