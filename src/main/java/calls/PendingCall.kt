/* A React call waiting for its answer. */
package calls

import com.facebook.react.bridge.Promise

class PendingCall(val promise: Promise)
