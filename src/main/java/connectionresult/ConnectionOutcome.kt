/* The outcome of a Play services connection; status 0 is success. */
package connectionresult

data class ConnectionOutcome(val statusCode: Int, val resolution: Any?, val message: String?)
