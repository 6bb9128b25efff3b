/*
 * A server socket on the loopback address. start runs its accept loop, DispatchTask kind 16, on a
 * thread of its own, and each accepted client socket is kept.
 */
package localserver

import app.tasks.DispatchTask
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

fun interface ServerErrorListener {
    fun onError(id: String, e: Exception)
}

class LocalServer(val id: String, port: Int) {
    val serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val clients = CopyOnWriteArrayList<Socket>()

    fun start(listener: ServerErrorListener) {
        Thread(DispatchTask(16, this, listener, false), "local-server-$id").start()
    }

    companion object {
        fun handleClient(server: LocalServer, socket: Socket) {
            server.clients.add(socket)
        }
    }
}
