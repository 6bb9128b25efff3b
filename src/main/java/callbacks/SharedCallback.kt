/* A billing callback shared by an owner, handing results and lists to its receiver. */
package callbacks

import billing.BillingOutcome

class SharedCallback(val owner: Any?, private val receiver: (BillingOutcome, List<*>) -> Unit) {
    fun deliver(result: BillingOutcome, list: List<*>) = receiver(result, list)
}
