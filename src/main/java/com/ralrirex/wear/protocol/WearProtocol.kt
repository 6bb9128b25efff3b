/*
 * The rules of the watch messages: decoding a payload and checking that workout snapshots,
 * commands and heart-rate readings are well formed, current and fresh.
 */
package com.ralrirex.wear.protocol

import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

object WearProtocol {
    /**
     * A UTF-8 JSON object, or null when the bytes are not one.
     */
    fun decode(data: ByteArray): JSONObject? =
        try {
            JSONObject(String(data, Charsets.UTF_8))
        } catch (e: JSONException) {
            null
        }

    fun fresh(at: Long, now: Long, window: Long = 15000L) = at > 0 && abs(now - at) <= window

    fun validSnapshot(value: JSONObject) = value.optString("id").isNotEmpty() && value.optLong("sentAt") > 0

    fun newer(value: JSONObject, current: JSONObject?) =
        current == null || value.optLong("sentAt") > current.optLong("sentAt")

    /**
     * A command must name the held workout, carry an id and an action, and be fresh.
     */
    fun validCommand(message: JSONObject, workout: JSONObject?, now: Long) =
        workout != null &&
            message.optString("id").isNotEmpty() &&
            message.optString("action").isNotEmpty() &&
            message.optString("workoutID") == workout.optString("id") &&
            fresh(message.optLong("sentAt"), now)

    /**
     * A streaming reading for this request, with a plausible bpm, sampled after the request
     * started and after the last reading, and fresh.
     */
    fun validPulse(message: JSONObject, requestID: String, now: Long, startedAt: Long, lastSampledAt: Long): Boolean {
        val sampledAt = message.optLong("sampledAt")
        return message.optString("state") == "streaming" &&
            message.optString("requestID") == requestID &&
            message.optDouble("bpm") in 25.0..250.0 &&
            sampledAt >= startedAt &&
            sampledAt > lastSampledAt &&
            fresh(sampledAt, now)
    }
}
