/* Stand-in for the billing library's internal logging helper. */
package com.google.android.gms.internal.play_billing

import android.util.Log

object BillingLogger {
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }
}
