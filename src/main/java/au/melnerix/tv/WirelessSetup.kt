package au.melnerix.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Wireless debugging (Android 11+): pairing and connecting to this TV's adb over TLS (J24). */
object WirelessSetup {
    /** When the user asked for self-ADB setup (ms), also kept in prefs "wireless_setup" as wanted_at; 0 when none is pending. */
    var wantedAt: Long = 0L

    /** The Wireless-debugging port last found on this TV; cleared when the user starts the setup again. */
    var lastTried: Int? = null

    /** Whether Wireless debugging is on (the global setting "adb_wifi_enabled"). */
    fun wirelessOn(c: Context): Boolean =
        runCatching { Settings.Global.getInt(c.contentResolver, "adb_wifi_enabled", 0) == 1 }.getOrDefault(false)

    /**
     * The port this TV advertises over mDNS for [type] (e.g. "_adb-tls-connect._tcp"), found within
     * [timeoutMs]; null when none shows. Services of other devices on the network are passed over.
     * Blocks, so it runs off the main thread.
     */
    fun findPort(c: Context, type: String, timeoutMs: Long): Int? {
        val nsd = c.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return null
        val found = LinkedBlockingQueue<NsdServiceInfo>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) { found.add(info) }
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        val own = ownAddresses()
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            val deadline = SystemClock.uptimeMillis() + timeoutMs
            while (true) {
                val left = deadline - SystemClock.uptimeMillis()
                if (left <= 0) return null
                val info = found.poll(left, TimeUnit.MILLISECONDS) ?: return null
                val resolved = resolve(nsd, info, deadline - SystemClock.uptimeMillis()) ?: continue
                @Suppress("DEPRECATION")
                val host = resolved.host
                if (host == null || host.isLoopbackAddress || host.hostAddress in own) {
                    lastTried = resolved.port
                    return resolved.port
                }
            }
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    /** [info] resolved to its host and port within [timeoutMs], or null. */
    private fun resolve(nsd: NsdManager, info: NsdServiceInfo, timeoutMs: Long): NsdServiceInfo? {
        if (timeoutMs <= 0) return null
        val result = LinkedBlockingQueue<Any>()
        @Suppress("DEPRECATION")
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) { result.add(serviceInfo) }
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { result.add(errorCode) }
        })
        return result.poll(timeoutMs, TimeUnit.MILLISECONDS) as? NsdServiceInfo
    }

    /** This TV's own IP addresses. */
    private fun ownAddresses(): Set<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress }
            .toSet()
    }.getOrDefault(emptySet())

    /**
     * Connects to this TV's Wireless-debugging [port] over TLS (SelfAdb.connectTls with the app's
     * key pair) and, when [switch], switches the Google TV home off (SelfAdb.switchHome). True when
     * that went through.
     */
    fun connectAndSwitch(c: Context, port: Int, switch: Boolean): Boolean = runCatching {
        SelfAdb.connectTls(SelfAdb.keyPair(c), port).use { conn -> if (switch) SelfAdb.switchHome(conn, c.packageName) }
    }.isSuccess
}
