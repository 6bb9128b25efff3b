/* Keeps the wearable event listeners by callback name; the listeners are the caller's. */
package wearlistener

import java.util.concurrent.ConcurrentHashMap
import weardata.CapabilityChange
import weardata.ChannelEvent
import weardata.EntityUpdate
import weardata.NotificationEvent

fun interface ChannelCallback {
    fun onChannelEvent(event: ChannelEvent)
}

/**
 * Each listener receives channel events itself, and channelCallback supplies a ChannelCallback of
 * its own.
 */
interface WearEventListener : ChannelCallback {
    fun onConnectedNodes(nodes: List<*>)
    fun onCapabilityChanged(change: CapabilityChange)
    fun onNotificationReceived(event: NotificationEvent)
    fun onEntityUpdate(update: EntityUpdate)
    fun channelCallback(): ChannelCallback
}

class ListenerDispatcher {
    /**
     * A ConcurrentHashMap lets register and listenerFor run on different threads without a lock.
     */
    private val listeners = ConcurrentHashMap<String, WearEventListener>()

    fun register(name: String, listener: WearEventListener) {
        // Registering a name again replaces the earlier listener.
        listeners[name] = listener
    }

    /**
     * Null when nothing is registered under the name.
     */
    fun listenerFor(name: String) = listeners[name]
}
