/*
 * Keeps one phone-side link to a single selected watch node. It pushes workout, sensor and media
 * state as messages, publishes credentials both as a data item and a message, and turns watch
 * messages into events through the emit callback. updateWorkout takes workout snapshots and starts
 * or stops a heart-rate sensor request. While a request is active, a five-second tick re-sends
 * state and keeps a partial wake lock alive. Watch commands wait in pending until complete answers
 * them, and recent results are cached so a repeated command id gets the same reply.
 */
package com.ralrirex.wear

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.ralrirex.wear.protocol.WearProtocol
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONObject

class PhoneWatchLink private constructor(private val context: Context) {
    val handler = Handler(Looper.getMainLooper())
    private val preferences = context.getSharedPreferences("ralrirex_wear_link", Context.MODE_PRIVATE)
    private val messages = Wearable.getMessageClient(context)
    /**
     * Saved in preferences so the selection survives a restart; only select changes it.
     */
    var node: String? = preferences.getString("node", null)
        private set
    private var workout: JSONObject? = null
    private var credentials = JSONObject()
    private var requestID: String? = null
    private var sport = "bike"
    /**
     * Taken from nextRevision so it keeps growing across process restarts, not only within one
     * run.
     */
    private var sensorRevision = nextRevision()
    private var startedAt = 0L
    private var pulse = JSONObject().put("state", "idle").put("bpm", 0).put("sampledAt", 0)
    private var revision = 0L
    var emit: ((String, JSONObject) -> Unit)? = null
    /**
     * Maps a command id to the node waiting for its answer; complete removes the entry.
     */
    private val pending = mutableMapOf<String, String>()
    /**
     * Insertion order lets complete evict the oldest entry, keeping at most 64 cached results.
     */
    private val completed = LinkedHashMap<String, String>()
    /**
     * Not reference counted, so one release frees the lock however many 60-second acquires came
     * before it.
     */
    private val wakeLock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralrirex:wear-heart-rate")
        .apply { setReferenceCounted(false) }
    private var tickRunning = false

    // Periodic keep-alive while a sensor request is active: stops when the workout goes stale,
    // otherwise re-sends state and flags a pulse that has stopped arriving.
    private val tick = Runnable {
        // Cleared first so the scheduleTick call at the end can post the next tick.
        tickRunning = false
        if (requestID == null) return@Runnable
        if (!WearProtocol.fresh(workout?.optLong("sentAt") ?: 0L, System.currentTimeMillis())) {
            setActive(false, sport)
            return@Runnable
        }

        sendState()
        // Each tick renews the 60-second timeout, so the lock stays held while ticks run every 5 s
        // and lapses about a minute after they stop.
        wakeLock.acquire(60000L)
        if (!WearProtocol.fresh(pulse.optLong("sampledAt"), System.currentTimeMillis()) &&
            !listOf("error", "unsupported", "stopped").contains(pulse.optString("state"))) {
            status("waiting", 0.0, 0)
        }

        scheduleTick()
    }

    private fun nextRevision(): Long {
        // Never goes backwards: if the clock reads 1000 but the stored value is 1500, this returns
        // 1501 and stores it.
        val value = maxOf(System.currentTimeMillis(), preferences.getLong("revision", 0) + 1)
        preferences.edit().putLong("revision", value).apply()
        return value
    }

    private fun publishCredentials(node: String, payload: JSONObject) {
        // Stamps a copy so the caller's object, such as credentials, is left without issuedAt.
        val stamped = JSONObject(payload.toString()).put("issuedAt", nextRevision())
        val request = PutDataMapRequest.create("/ralrirex/credentials/$node")
            .apply { dataMap.putString("json", stamped.toString()) }
            .asPutDataRequest()
            .setUrgent()
        Wearable.getDataClient(context).putDataItem(request)
        // The same payload also goes out as a message, not only as the synced data item.
        send(node, "/ralrirex/credentials/", stamped)
    }

    private fun scheduleTick() {
        // The flag keeps at most one tick posted at a time.
        if (tickRunning || requestID == null) return
        tickRunning = true
        handler.postDelayed(tick, 5000L)
    }

    private fun send(node: String, path: String, payload: JSONObject) {
        val bytes = payload.toString().toByteArray()
        // Payloads over 80000 bytes are dropped without any status change.
        if (bytes.size > 80000) return
        messages.sendMessage(node, path, bytes)
            .addOnFailureListener {
                handler.post {
                    // Failures are reported only while the failed node is still selected and a
                    // sensor request is active.
                    if (this.node == node && requestID != null) {
                        status("reconnecting")
                    }
                }
            }
    }

    private fun sendState() {
        node?.let { send(it, "/ralrirex/state", state()) }
    }

    private fun state() =
        JSONObject()
            .put("workout", workout ?: JSONObject.NULL)
            .put("sensor", JSONObject()
                .put("revision", sensorRevision)
                .put("sentAt", System.currentTimeMillis())
                .put("active", requestID != null)
                .put("requestID", requestID ?: "")
                .put("sport", sport))
            .put("media", PhoneWatchMedia.snapshot(context))

    private fun status(value: String, bpm: Double = 0.0, sampledAt: Long = 0) {
        pulse = JSONObject().put("state", value).put("bpm", bpm).put("sampledAt", sampledAt)
        // Every status change bumps revision, so snapshot readers can order updates.
        revision++
        emit?.invoke("WatchHeartRateChanged", snapshot())
    }

    fun complete(id: String, result: String) {
        // Unknown or already answered ids are ignored, so the 8-second "unavailable" timeout does
        // nothing once a real result has arrived.
        val node = pending.remove(id) ?: return
        completed[id] = result
        if (completed.size > 64) completed.remove(completed.keys.first())
        send(node, "/ralrirex/result", state().put("id", id).put("result", result))
    }

    fun detach() {
        emit = null
        setActive(false, sport)
        workout = null
    }

    fun receive(source: String, path: String, message: JSONObject) {
        // Messages from any node other than the selected one are ignored.
        if (source != this.node) return
        val now = System.currentTimeMillis()
        when (path) {
            "/ralrirex/request" -> {
                emit?.invoke("WatchWorkoutRefresh", JSONObject())
                sendState()
            }
            "/ralrirex/command" -> {
                val id = message.optString("id")
                // A repeated command id gets the cached result again rather than running twice.
                completed[id]?.let {
                    send(source, "/ralrirex/result", state().put("id", id).put("result", it))
                    return
                }

                // The id is still in progress, so this copy is dropped and the first delivery will
                // answer.
                if (pending.containsKey(id)) return
                if (!WearProtocol.validCommand(message, workout, now) || emit == null) {
                    send(source, "/ralrirex/result", state().put("id", id).put("result", "stale"))
                    return
                }

                pending[id] = source
                // The handler gets 6 s to act, and complete falls back to "unavailable" at 8 s if
                // nothing answered.
                message.put("expiresAt", now + 6000)
                emit?.invoke("WatchWorkoutCommand", message)
                handler.postDelayed({ complete(id, "unavailable") }, 8000L)
            }
            "/ralrirex/media" -> {
                if (WearProtocol.fresh(message.optLong("sentAt"), now, 5000L)) {
                    PhoneWatchMedia.command(context, message)
                }
                sendState()
            }
            "/ralrirex/sensor" -> {
                // Only readings tagged with the current requestID are accepted.
                if (requestID == null || message.optString("requestID") != requestID) return
                if (WearProtocol.validPulse(
                        message,
                        requestID!!,
                        now,
                        startedAt,
                        pulse.optLong("sampledAt"),
                    )
                ) {
                    status("streaming", message.optDouble("bpm"), message.optLong("sampledAt"))
                } else if (listOf("error", "unsupported", "stopped", "waiting").contains(message.optString("state"))) {
                    status(message.optString("state"))
                }
            }
        }
    }

    fun retry(value: String) {
        if (requestID == null) return
        // Stopping and then starting produces a fresh requestID and a new startedAt for the new
        // sport.
        setActive(false, value)
        setActive(true, value)
    }

    fun select(node: String?) {
        if (this.node == node) return
        setActive(false, sport)
        // The old node gets empty credentials before the switch.
        this.node?.let { publishCredentials(it, JSONObject().put("token", "").put("accountID", "")) }
        this.node = node
        preferences.edit().putString("node", node).apply()
        workout = null
        // Cached results and waiting commands belonged to the previous node.
        completed.clear()
        pending.clear()
        sendState()
        if (node != null) publishCredentials(node, credentials)
    }

    fun setActive(active: Boolean, value: String) {
        sport = value
        // If the request is already in the wanted state, this returns early, and only sport has
        // changed.
        if (active == (requestID != null)) return
        // Asking to be active with no node selected still gives a null request, which ends as
        // "idle".
        requestID = if (active && node != null) UUID.randomUUID().toString() else null
        startedAt = System.currentTimeMillis()
        sensorRevision = nextRevision()
        handler.removeCallbacks(tick)
        tickRunning = false
        status(if (requestID != null) "starting" else "idle")
        if (requestID != null) wakeLock.acquire(60000L)
        else if (wakeLock.isHeld) wakeLock.release()
        sendState()
        scheduleTick()
    }

    fun snapshot() =
        JSONObject(pulse.toString())
            .put("revision", revision)
            .put("requestID", requestID ?: JSONObject.NULL)

    fun updateCredentials(value: JSONObject) {
        // issuedAt is stripped so a re-sent payload differing only by its stamp is not published
        // again.
        value.remove("issuedAt")
        if (value.toString() == credentials.toString()) return
        credentials = value
        node?.let { publishCredentials(it, value) }
    }

    fun updateWorkout(value: JSONObject) {
        // Snapshots that are invalid or not newer than the current one are ignored.
        if (!WearProtocol.validSnapshot(value) || !WearProtocol.newer(value, workout)) return
        workout = value
        // Sensor tracking follows the snapshot: it runs only with a node selected and both flags
        // set.
        setActive(node != null && value.optBoolean("enabled") && value.optBoolean("sensorActive"), sport)
        sendState()
    }

    companion object {
        @Volatile
        private var instance: PhoneWatchLink? = null

        fun get(context: Context): PhoneWatchLink =
            instance ?: synchronized(this) {
                // Double-checked creation; the application context is held so no shorter-lived
                // context is kept alive.
                instance ?: PhoneWatchLink(context.applicationContext).also { instance = it }
            }
    }
}
