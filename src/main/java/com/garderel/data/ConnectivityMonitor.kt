/*
 * Wraps the system ConnectivityManager. start reports the current default-network state once, then
 * forwards each later availability or loss to the same onChange.
 */
package com.garderel.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Android's connectivity: reports whether a default network is there, at start and on each change. */
class ConnectivityMonitor(private val context: Context) {
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start(onChange: (Boolean) -> Unit) {
        // A second start is ignored, so only the first onChange receives events.
        if (callback != null) return
        // If the service is missing, start returns without ever calling onChange.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange(true)
            override fun onLost(network: Network) = onChange(false)
        }
        onChange(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }
}
