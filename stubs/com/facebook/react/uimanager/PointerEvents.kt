/* Stand-in for React Native's pointer-events values. */
package com.facebook.react.uimanager

enum class PointerEvents { NONE, BOX_NONE, BOX_ONLY, AUTO }
