/* Stand-in for a Play services API client; it records the service requests and disconnects. */
package apiclient

import accounts.AccountAccessor

open class ApiClient(private val signInRequired: Boolean, private val scopes: Set<String>) {
    val serviceRequests = mutableListOf<Pair<AccountAccessor?, Set<*>>>()
    var disconnectReason: String? = null
        private set

    fun requiresSignIn() = signInRequired

    fun defaultScopes(): Set<*> = scopes

    open fun getRemoteService(accessor: AccountAccessor?, scopes: Set<*>) {
        serviceRequests.add(accessor to scopes)
    }

    fun disconnect(reason: String) {
        disconnectReason = reason
    }
}
