/* Fetches a value, such as the granted permissions, for the caller that hands it in. */
package fetching

interface Fetcher {
    suspend fun fetch(): Any?
}
