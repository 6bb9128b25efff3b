/*
 * Stand-in for React Native's bridge collections and promise: plain lists and maps, since the real
 * ones need React Native's JNI library.
 */
package com.facebook.react.bridge

class WritableNativeMap {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

class WritableNativeArray {
    private val values = ArrayList<WritableNativeMap?>()

    fun pushMap(map: WritableNativeMap?) {
        values.add(map)
    }

    fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { it?.toHashMap() }
}

interface Promise {
    fun resolve(value: Any?)
}
