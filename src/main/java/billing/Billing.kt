/*
 * Stand-ins for the billing service's client side: outcomes, the connection and its listeners, and
 * the Play services connection state. They record what they are told; nothing ever answers paid.
 */
package billing

import android.util.Log
import accounts.AccountAccessor
import apiclient.ApiClient
import apimanager.ApiKey
import apimanager.ApiManager
import connectionresult.ConnectionOutcome

data class BillingOutcome(val responseCode: Int, val debugMessage: String)

object BillingResults {
    val SERVICE_TIMEOUT = BillingOutcome(-3, "Timeout communicating with service")
}

fun interface BillingSetupListener {
    fun onSetupFinished(result: BillingOutcome)
}

fun interface PurchaseUpdateListener {
    fun onPurchasesUpdated(result: BillingOutcome, purchases: List<*>?)
}

class BroadcastManager(val purchasesListener: PurchaseUpdateListener?)

class BillingConnection(val setupListener: BillingSetupListener, val broadcastManager: BroadcastManager) {
    fun logFailure(reason: Int, operation: Int, result: BillingOutcome) {
        Log.w("BillingClient", "Failure $reason in operation $operation: $result")
    }
}

fun interface BillingResultCallback {
    fun onResult(result: BillingOutcome)
}

fun interface DetailsResponseListener {
    fun onResponse(result: BillingOutcome, details: HolderNode)
}

fun interface ValueConsumer {
    fun accept(value: Any?)
}

/**
 * A node of a description chain, or a details response with the found and missing products.
 */
class HolderNode {
    var next: HolderNode? = null
    var value: Any? = null
    var found: List<*> = emptyList<Any>()
        private set
    var missing: List<*> = emptyList<Any>()
        private set

    constructor()

    constructor(found: List<*>, missing: List<*>) {
        this.found = found
        this.missing = missing
    }
}

class ClientConnectionState(val client: ApiClient, val apiManager: ApiManager, val apiKey: ApiKey) {
    var ready = false
    var accountAccessor: AccountAccessor? = null
    var scopes: Set<*>? = null

    fun onConnectionFailed(outcome: ConnectionOutcome) {
        apiManager.connections[apiKey]?.onFailure(outcome, null)
    }
}
