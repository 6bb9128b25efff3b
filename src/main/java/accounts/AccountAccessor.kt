/*
 * Stand-in for Play services' account accessor binder interface: a proxy over a remote binder, and
 * a null check.
 */
package accounts

import android.os.IBinder
import android.os.IInterface

interface AccountAccessor : IInterface

class AccountAccessorProxy(private val binder: IBinder) : AccountAccessor {
    override fun asBinder() = binder
}

object Checks {
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")
}
