// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.network

import java.util.concurrent.ConcurrentHashMap

/** Connectivity listeners by name; the host reports each change through notifyNetworkChanged. */
object Network {
    interface ICallback {
        fun onNetworkTransform(connected: Boolean, type: Int)
    }

    private val listeners = ConcurrentHashMap<String, ICallback>()

    fun register(name: String, callback: ICallback) {
        listeners[name] = callback
    }

    fun unregister(name: String) {
        listeners.remove(name)
    }

    /**
     * Listeners are called on the caller's thread. Registering under an existing name replaces the
     * earlier listener.
     */
    fun notifyNetworkChanged(connected: Boolean, type: Int) {
        listeners.values.forEach { it.onNetworkTransform(connected, type) }
    }
}
