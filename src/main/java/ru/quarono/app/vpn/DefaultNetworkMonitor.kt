/*
 * Tracks the preferred internet network and reports its interface name and index to a libbox
 * InterfaceUpdateListener. start registers a callback on the main looper; the callback records the
 * network and calls pushUpdate. setListener attaches the receiver and pushes the current state at
 * once. Calling start first gives pushUpdate the manager it needs, and stop clears all shared
 * state.
 */
package ru.quarono.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.nekohasekai.libbox.InterfaceUpdateListener

import java.net.NetworkInterface

/**
 * Отслеживает дефолтную сеть и сообщает sing-box её интерфейс через
 * InterfaceUpdateListener, чтобы при смене сети соединения шли через
 * актуальный интерфейс.
 */
object DefaultNetworkMonitor {
    /**
     * This value is written by the callback and by start, and read by pushUpdate, which may run on
     * the caller's thread through setListener.
     */
    @Volatile
    private var defaultNetwork: Network? = null
    private var listener: InterfaceUpdateListener? = null
    private var cm: ConnectivityManager? = null
    private var registered = false
    private val handler = Handler(Looper.getMainLooper())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            defaultNetwork = network
            pushUpdate()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (defaultNetwork == network) pushUpdate()
        }

        override fun onLost(network: Network) {
            // The state is cleared only if the lost network is the one being tracked, so losing
            // another network does not blank the interface.
            if (defaultNetwork == network) {
                defaultNetwork = null
                pushUpdate()
            }
        }
    }

    fun start(context: Context) {
        if (registered) return
        // If the service is unavailable, start returns without registering, and registered stays
        // false.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        cm = manager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        try {
            // From Android 12 onward, the best-matching callback is used; older versions fall back
            // to requestNetwork with the same request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.registerBestMatchingNetworkCallback(request, callback, handler)
            } else {
                manager.requestNetwork(request, callback, handler)
            }
            registered = true
        } catch (e: Exception) {
        }
        // Сразу берём текущую дефолтную сеть, не дожидаясь первого колбэка.
        defaultNetwork = runCatching { manager.activeNetwork }.getOrNull()
    }

    fun stop() {
        val manager = cm
        if (registered && manager != null) {
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
        registered = false
        listener = null
        defaultNetwork = null
        cm = null
    }

    fun setListener(value: InterfaceUpdateListener?) {
        listener = value
        if (value != null) pushUpdate()
    }

    private fun pushUpdate() {
        val l = listener ?: return
        val network = defaultNetwork
        if (network == null) {
            // With no network, an empty name and index -1 are reported.
            l.updateDefaultInterface("", -1, false, false)
            return
        }
        val manager = cm ?: return
        // If the interface name or its index cannot be found, no update is sent.
        val name = manager.getLinkProperties(network)?.interfaceName ?: return
        val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: return
        l.updateDefaultInterface(name, index, false, false)
    }
}
