/* Wearable events handed to the registered listeners. */
package weardata

import wearlistener.ChannelCallback

data class CapabilityChange(val capability: String, val nodeIds: List<String>)

data class NotificationEvent(val nodeId: String, val text: String)

data class EntityUpdate(val entity: String, val value: String)

data class ChannelEvent(val channel: String, val type: Int) {
    /**
     * A WearEventListener is itself a ChannelCallback, so it can be handed in directly and gets
     * this same event object.
     */
    fun deliverTo(callback: ChannelCallback) = callback.onChannelEvent(this)
}
