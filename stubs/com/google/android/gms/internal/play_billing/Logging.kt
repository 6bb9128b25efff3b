/* Stand-in for the billing library's internal logging helper and its two shared constants. */
package com.google.android.gms.internal.play_billing

import android.util.Log

object t {
    fun h(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun i(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }
}

object r_2 {
    @JvmField
    val l = Any()
}

object v {
    @JvmField
    val o: List<Any?> = emptyList()
}
