/* The bridge side of the watch link: answers a pending React call with its result. */
package com.ralrirex.wear

import calls.PendingCall

object WatchModule {
    fun completeCall(call: PendingCall, result: Any?) {
        call.promise.resolve(result)
    }
}
