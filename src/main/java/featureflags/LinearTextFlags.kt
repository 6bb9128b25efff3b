/* The feature flag for linear text; by default it is off. */
package featureflags

interface FeatureFlagsHolder {
    fun enableAndroidLinearText(): Boolean
}

object LinearTextFlags {
    var accessor: FeatureFlagsHolder = object : FeatureFlagsHolder {
        override fun enableAndroidLinearText() = false
    }
}
