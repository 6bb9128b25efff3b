/* Stand-in for the Health Connect client's error for a service older than the client needs. */
package androidx.health.platform.client.impl.ipc

class ApiVersionException(val remoteVersion: Int, val minVersion: Int) :
    Exception("Service version $remoteVersion is below the required version $minVersion")
