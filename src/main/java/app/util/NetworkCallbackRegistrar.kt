/*
 * Registers and unregisters one network callback with the system ConnectivityManager, for networks
 * that offer internet access. Calls must be paired: ConnectivityManager throws when a callback is
 * registered twice or unregistered without being registered.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkCallbackRegistrar(
    val context: Context,
    val networkCallback: ConnectivityManager.NetworkCallback,
) {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Only the internet capability is requested and no transport type is set, so any transport
     * that provides it matches.
     */
    val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    fun register() {
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun unregister() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
