/*
 * Stand-in for Play services' Wearable data layer, kept on this device: the connected node ids,
 * the messages sent and the data items by path. A message to a node that is not connected fails
 * its task, as an unreachable watch does. Calls return the app's own asynctasks.PendingTask.
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import asynctasks.PendingTask
import java.io.IOException

object Wearable {
    val connectedNodes = mutableSetOf<String>()
    val sentMessages = mutableListOf<SentMessage>()
    val dataItems = LinkedHashMap<String, DataMap>()

    fun getMessageClient(context: Context) = MessageClient

    fun getDataClient(context: Context) = DataClient
}

class SentMessage(val node: String, val path: String, val data: ByteArray)

object MessageClient {
    fun sendMessage(node: String, path: String, data: ByteArray): PendingTask = PendingTask().apply {
        if (node !in Wearable.connectedNodes) return@apply setFailure(IOException("Node $node is not connected"))
        Wearable.sentMessages.add(SentMessage(node, path, data))
        setResult(Wearable.sentMessages.size)
    }
}

object DataClient {
    fun putDataItem(request: PutDataRequest): PendingTask = PendingTask().apply {
        Wearable.dataItems[request.path] = request.dataMap
        setResult(request)
    }
}

class DataMap : HashMap<String, String?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }
}

class PutDataMapRequest private constructor(val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class PutDataRequest(val path: String, val dataMap: DataMap) {
    var urgent = false
        private set

    fun setUrgent() = apply { urgent = true }
}

class MessageEvent(val sourceNodeId: String, val path: String, val data: ByteArray)

open class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(event: MessageEvent) {}
}
