/*
 * The app's start: the Application, holding the React Native host. PhoneWatchListener starts the
 * host when the watch asks for a refresh.
 */
package com.ralrirex

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class MainApplication : Application(), ReactApplication {
    override val reactHost: ReactHost by lazy { ReactHost() }
}
