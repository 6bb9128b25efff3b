/* A task listener that answers a pending call with the task's result. */
package wearbridge

import calls.PendingCall

class SuccessHandler(val call: PendingCall)
