/*
 * Stand-in for React Native's application interface and its host. The host runs no JavaScript
 * here; start only records that it was started.
 */
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost?
}

class ReactHost {
    var started = false
        private set

    fun start() {
        started = true
    }
}
