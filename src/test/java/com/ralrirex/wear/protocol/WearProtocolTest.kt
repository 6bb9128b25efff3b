/*
 * Tests WearProtocol's checks on watch messages: pulse readings, timestamp freshness, snapshot
 * ordering and commands. The helpers build a streaming pulse for request "r" and validate it
 * against a fixed clock, so each assertion changes one field of an otherwise passing case.
 */
package com.ralrirex.wear.protocol

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WearProtocolTest {
    private val now = 100000L

    private fun pulse(bpm: Double, sampledAt: Long = now) =
        JSONObject().put("state", "streaming").put("requestID", "r").put("bpm", bpm).put("sampledAt", sampledAt)

    private fun valid(message: JSONObject, startedAt: Long = 0, lastSampledAt: Long = 0) =
        WearProtocol.validPulse(message, "r", now, startedAt, lastSampledAt)

    @Test
    fun pulseNeedsAPlausibleRateSampledInOrderAndFresh() {
        // Rates from 25.0 to 250.0 pass and 24.9 and 250.1 fail, so both bounds are inclusive.
        assertEquals(listOf(false, true, true, false), listOf(24.9, 25.0, 250.0, 250.1).map { valid(pulse(it)) })
        assertFalse(valid(pulse(80.0), startedAt = now + 1))
        assertFalse(valid(pulse(80.0), lastSampledAt = now))
        // A sample 15001 ms old is rejected, one millisecond past the 15000 ms window that fresh
        // accepts.
        assertFalse(valid(pulse(80.0, sampledAt = now - 15001)))
        assertFalse(valid(pulse(80.0).put("state", "waiting")))
    }

    @Test
    fun freshnessIsAWindowEitherSideAndSnapshotsMustBeLater() {
        assertTrue(WearProtocol.fresh(now - 15000, now))
        assertTrue(WearProtocol.fresh(now + 5000, now, 5000))
        assertFalse(WearProtocol.fresh(now + 5001, now, 5000))
        // A zero timestamp is not fresh, even when the clock also reads zero.
        assertFalse(WearProtocol.fresh(0, 0))
        val current = JSONObject().put("id", "w").put("sentAt", now)
        // An equal sentAt does not count as newer.
        assertFalse(WearProtocol.newer(JSONObject(current.toString()), current))
        assertFalse(WearProtocol.validSnapshot(JSONObject().put("id", "w")))
    }

    @Test
    fun commandNeedsAWorkoutAnIdAndAnAction() {
        val command = JSONObject().put("id", "c").put("action", "pause").put("workoutID", "w").put("sentAt", now)
        val workout = JSONObject().put("id", "w")
        assertTrue(WearProtocol.validCommand(command, workout, now))
        assertFalse(WearProtocol.validCommand(command, null, now))
        assertFalse(WearProtocol.validCommand(JSONObject(command.toString()).put("action", ""), workout, now))
        // A JSON array, not an object, decodes to null.
        assertEquals(null, WearProtocol.decode("[1]".toByteArray()))
    }
}
