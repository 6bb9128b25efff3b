/* Stand-in for androidx's scroll feedback callback interface. */
package androidx.core.view

interface ScrollFeedbackProviderImpl {
    fun onScrollLimit(position: Int, count: Int, offset: Int, flag: Boolean)
    fun onScrollProgress(position: Int, count: Int, offset: Int, extra: Int)
}
