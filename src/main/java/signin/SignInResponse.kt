/* Stand-in for a Play services sign-in response and its account response. */
package signin

import android.os.IBinder
import connectionresult.ConnectionOutcome

class SignInResponse(val connectionResult: ConnectionOutcome, val accountResponse: AccountResponse)

class AccountResponse(val connectionResult: ConnectionOutcome, val accountAccessorBinder: IBinder?)
