/*
 * Receives watch messages in a Wearable listener service, decodes them and hands them to the
 * shared PhoneWatchLink on its main-looper handler. Messages from any node other than the selected
 * one are dropped there.
 */
package com.ralrirex.wear

import com.facebook.react.ReactApplication
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.ralrirex.wear.protocol.WearProtocol

class PhoneWatchListener : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        // Payloads that fail to decode are dropped.
        val payload = WearProtocol.decode(event.data) ?: return
        val link = PhoneWatchLink.get(this)

        link.handler.post {
            if (event.sourceNodeId != link.node) return@post

            // A refresh request from the watch makes sure the React host is running.
            if (event.path == "/ralrirex/request") {
                (application as? ReactApplication)
                    ?.reactHost
                    ?.start()
            }

            link.receive(event.sourceNodeId, event.path, payload)
        }
    }
}
