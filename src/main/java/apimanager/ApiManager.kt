/*
 * Stand-in for Play services' API manager: the connections by API key, which record their
 * failures, and the sign-in coordinator with its sign-in client.
 */
package apimanager

import billing.ClientConnectionState
import connectionresult.ConnectionOutcome

data class ApiKey(val name: String)

class ApiConnection {
    val failures = mutableListOf<ConnectionOutcome>()

    fun onFailure(outcome: ConnectionOutcome, e: Exception?) {
        failures.add(outcome)
    }
}

class ApiManager {
    val connections = HashMap<ApiKey, ApiConnection>()
}

class SignInCoordinator(val connectionState: ClientConnectionState, val requiredScopes: Set<*>?) {
    val signInClient = SignInClient()

    class SignInClient {
        var disconnected = false
            private set

        fun disconnect() {
            disconnected = true
        }
    }
}
