/* Receives the outcome of a purchase call. */
package billingbridge

import billing.BillingOutcome

fun interface PurchaseResultCallback {
    fun onResult(result: BillingOutcome)
}
