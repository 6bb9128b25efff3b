/*
 * BLE scanning and commands: scan results reach the handler on the main looper (DispatchTask kinds
 * 22 and 23), and queued commands run one at a time (kind 24).
 */
package ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask

class ScanHandler {
    val peripherals = LinkedHashMap<String, ScanResult>()

    companion object {
        fun handleScanResult(handler: ScanHandler, result: ScanResult) {
            handler.peripherals[result.device.address] = result
        }
    }
}

class ScanCallbackWrapper(val handler: ScanHandler) : ScanCallback() {
    private val main = Handler(Looper.getMainLooper())

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        main.post(DispatchTask(22, this, result, false))
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        main.post(DispatchTask(23, this, results, false))
    }
}

class CommandQueue {
    private val commands = ArrayDeque<Runnable>()
    private var running = false
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun enqueue(command: Runnable) {
        commands.addLast(command)
        if (!running) next()
    }

    /**
     * Called when the running command is done; starts the next one.
     */
    @Synchronized
    fun finishCommand() {
        running = false
        next()
    }

    private fun next() {
        val command = commands.removeFirstOrNull() ?: return
        running = true
        main.post(DispatchTask(24, this, command, false))
    }
}
