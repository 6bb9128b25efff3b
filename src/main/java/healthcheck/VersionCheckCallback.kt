/* What a service version check needs to finish: the result future, the client and the request. */
package healthcheck

import app.tasks.SettableTaskFuture
import healthclient.ServiceClient
import operations.OperationRequest

class VersionCheckCallback(
    val resultFuture: SettableTaskFuture<*>,
    val client: ServiceClient,
    val minVersion: Int,
    val request: OperationRequest
)
