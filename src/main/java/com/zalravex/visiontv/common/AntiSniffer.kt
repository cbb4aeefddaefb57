/*
 * Reports whether the device shows signs that traffic may pass through a VPN, a tunnel-style
 * interface or a proxy, or whether one of a fixed list of capture apps is installed.
 * isSnifferOrVpnActive runs the four checks in that order and returns true at the first hit, so
 * later checks run only when the earlier ones find nothing. Each check is public and can also be
 * called on its own. Every check turns exceptions into a negative result instead of propagating
 * them.
 */
package com.zalravex.visiontv.common

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import java.net.NetworkInterface

object AntiSniffer {

    /**
     * Packages are matched by exact name, so an app published under any other package id is not
     * detected.
     */
    private val SNIFFER_PACKAGES = listOf(
        "com.emanuelef.remote_capture",
        "com.emanuelef.remote_capture.debug",
        "app.greyshirts.sslcapture",
        "com.minhui.networkcapture",
        "com.guoshi.httpcanary",
        "com.guoshi.httpcanary.premium",
        "com.egorovandreybrest.packetcapture",
        "org.sandrop.dhook",
        "com.vproxy.vproxy",
        "com.duy.packet.reader",
        "jp.co.taosoftware.android.packetcapture",
        "com.dnastudios.packetcapture",
        "me.matsuzaki.capturer",
        "com.network.packet.capture",
        "com.charles.proxy",
        "org.proxydroid"
    )

    /**
     * The connectivity and interface checks come first, and the package lookups, which cost one
     * system call per entry, run last.
     */
    fun isSnifferOrVpnActive(context: Context): Boolean {
        // 1. VPN Tunnel active check
        if (isVpnActive(context)) return true

        // 2. Virtual interface check (tun0, ppp0)
        if (hasSnifferNetworkInterfaces()) return true

        // 3. Proxy setting active check
        if (isProxyActive(context)) return true

        // 4. Installed packet capture apps check
        if (isSnifferAppInstalled(context)) return true

        return false
    }

    /**
     * The active network is checked first and then every known network, so a VPN that is not the
     * default route still counts. A missing ConnectivityManager returns false from the lambda
     * instead of throwing.
     */
    fun isVpnActive(context: Context): Boolean {
        return runCatching {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching false
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return@runCatching true
                }
            }
            // Also check every other network
            val networks = connectivityManager.allNetworks
            for (network in networks) {
                val caps = connectivityManager.getNetworkCapabilities(network) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return@runCatching true
                }
            }
            false
        }.getOrDefault(false)
    }

    /**
     * Only interfaces that are up are examined, and the match is a substring test on the
     * lowercased name. Names like tun0 or ppp1 match, and so does any other name that contains one
     * of the four fragments.
     */
    fun hasSnifferNetworkInterfaces(): Boolean {
        return runCatching {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching false
            while (networkInterfaces.hasMoreElements()) {
                val ni = networkInterfaces.nextElement()
                if (ni.isUp) {
                    val name = ni.name.lowercase()
                    if (name.contains("tun") || name.contains("ppp") || name.contains("pcap") || name.contains("tap")) {
                        return@runCatching true
                    }
                }
            }
            false
        }.getOrDefault(false)
    }

    fun isProxyActive(context: Context): Boolean {
        return runCatching {
            // Check system property proxy
            val host = System.getProperty("http.proxyHost")
            val port = System.getProperty("http.proxyPort")
            // A port of -1 or 0 counts as unset, and a host with no port property is ignored.
            if (!host.isNullOrBlank() && port != null && port != "-1" && port != "0") {
                return@runCatching true
            }
            // Check global proxy setting
            val legacyProxy = Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY)
            // The value ":0" counts as no proxy, as does a missing or blank setting.
            if (!legacyProxy.isNullOrBlank() && legacyProxy != ":0") {
                return@runCatching true
            }
            false
        }.getOrDefault(false)
    }

    fun isSnifferAppInstalled(context: Context): Boolean {
        val pm = context.packageManager
        for (pkg in SNIFFER_PACKAGES) {
            // getPackageInfo throws when the package is absent, so a successful call means the
            // package is installed. API 33 and later use the overload that takes a flags object.
            val isInstalled = runCatching {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, 0)
                }
            }.isSuccess
            if (isInstalled) return true
        }
        return false
    }
}
