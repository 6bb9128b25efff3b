/*
 * Stand-in for the in-app purchase module's purchase listener. It keeps the last update it was
 * given and buys nothing: no purchase is ever made or reported as paid.
 */
package dev.hyo.openiap

import billing.BillingOutcome
import billing.PurchaseUpdateListener

class o : PurchaseUpdateListener {
    var lastResult: BillingOutcome? = null
        private set
    var lastPurchases: List<*>? = null
        private set

    fun b(result: BillingOutcome, purchases: List<*>?) {
        lastResult = result
        lastPurchases = purchases
    }
}
