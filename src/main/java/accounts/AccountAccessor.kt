/*
 * Stand-in for Play services' account accessor binder interface: a local stub, a proxy over a
 * remote binder, and a null check.
 */
package accounts

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface AccountAccessor : IInterface

class AccountAccessorProxy(private val binder: IBinder) : AccountAccessor {
    override fun asBinder() = binder
}

open class AccountAccessorStub : Binder(), AccountAccessor {
    init {
        attachInterface(this, "com.google.android.gms.common.internal.IAccountAccessor")
    }

    override fun asBinder(): IBinder = this
}

object Checks {
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")
}
