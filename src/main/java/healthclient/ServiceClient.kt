/*
 * A service client: its callback, and a connection manager whose main-looper handler runs each
 * message's Runnable.
 */
package healthclient

import android.os.Handler
import android.os.Looper

class ServiceClient(val callback: Runnable) {
    val connectionManager = ConnectionManager()

    class ConnectionManager {
        val handler = Handler(Looper.getMainLooper()) { message ->
            (message.obj as Runnable).run()
            true
        }
    }
}
