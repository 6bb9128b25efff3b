/*
 * Reads the phone's media state for the watch and carries out the watch's media commands as media
 * key presses.
 */
package com.ralrirex.wear

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import org.json.JSONObject

object PhoneWatchMedia {
    private val keys = mapOf(
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY,
        "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
        "toggle" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        "next" to KeyEvent.KEYCODE_MEDIA_NEXT,
        "previous" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    fun snapshot(context: Context): JSONObject =
        JSONObject().put("playing", context.getSystemService(AudioManager::class.java).isMusicActive)

    /**
     * Presses and releases the action's media key; any other action does nothing.
     */
    fun command(context: Context, message: JSONObject) {
        val key = keys[message.optString("action")] ?: return
        val audio = context.getSystemService(AudioManager::class.java)
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }
}
