/*
 * Runs a VPN service that gives an Android TUN descriptor to the embedded sing-box core and
 * answers the core's platform callbacks. The companion's start and startCdn pack parameters into
 * an intent. onStartCommand unpacks them on a worker thread into startTunnel or startCdnTunnel,
 * which set up libbox once, start the network monitor, open a command server and load a JSON
 * config from configJson or cdnConfigJson. The core then calls back into openTun, getInterfaces
 * and the monitor hooks. stopTunnel, reached from a stop intent, onDestroy, the core's serviceStop
 * or a failed start, tears everything down and drops the shared state flow that stopAndWait waits
 * on.
 */
package ru.quarono.app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

import ru.quarono.app.net.CdnTransport
import ru.quarono.app.net.RealityTransport
import ru.quarono.app.util.Dbg

/**
 * Туннель на встроенном sing-box (libbox). Управляет TUN через [VpnService.Builder].
 *
 * Реализует только нужную для VPN часть PlatformInterface:
 *  - openTun            — поднять TUN (адреса/маршруты из go-конфига)
 *  - autoDetectInterfaceControl — protect(fd) (чтобы сам трафик к серверу не зациклился в TUN)
 *  - default-interface monitor + getInterfaces — даём sing-box сведения о сетях
 *  - остальное — безопасные дефолты.
 *
 * Пакеты не трогает — отдаёт ядру только fd.
 */
class SingBoxTunnelService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Non-null only between a start and stopTunnel, which is why stopTunnel reaches it through
     * safe calls.
     */
    private var commandServer: CommandServer? = null
    /**
     * Descriptor from the last openTun, kept so stopTunnel can close the TUN interface; the core
     * only receives its raw int.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * Set by stopTunnel and cleared nowhere in this instance; both start methods check it first,
     * so a start that arrives after a stop does nothing, and a repeated stopTunnel returns at
     * once.
     */
    private var stopped = false

    /**
     * The intent picks one of three branches: the stop action, mode "cdn", or Reality parameters
     * read by readParams. Starting and stopping run on named threads because they block on the
     * core, while onStartCommand runs on the main thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Dbg.i(TAG, "onStartCommand action=${intent?.action}")
        if (intent?.action == ACTION_STOP) {
            // stopSelf comes after stopTunnel so the service ends only once the core is closed;
            // START_NOT_STICKY keeps the system from recreating it just to stop again.
            Thread { stopTunnel(); stopSelf() }.apply { name = "singbox-stop"; start() }
            return START_NOT_STICKY
        }
        // CDN-лег: движок xray как локальный SOCKS, sing-box ведёт TUN через него.
        if (intent?.getStringExtra("mode") == "cdn") {
            // A missing extra or unparsable JSON ends the service with nothing started;
            // cdnFromJson throws on any missing key and runCatching turns that into null.
            val cdn = intent.getStringExtra("cdnJson")
                ?.let { runCatching { cdnFromJson(it) }.getOrNull() }
                ?: run { stopSelf(); return START_NOT_STICKY }
            val splitLocal = intent.getBooleanExtra("splitLocal", false)
            Thread {
                try {
                    // If this throws, for example after xray was already launched, stopTunnel in
                    // the catch undoes whatever part of the setup had run.
                    startCdnTunnel(cdn, splitLocal)
                } catch (e: Exception) {
                    Log.e(TAG, "cdn start failed", e)
                    stopTunnel(); stopSelf()
                }
            }.apply { name = "singbox-cdn-start"; start() }
            // START_STICKY lets the system recreate the service after it is killed; that restart
            // delivers a null intent, which falls through to the readParams branch and stops
            // there.
            return START_STICKY
        }
        // readParams returns null when a required extra is missing, and a null intent gives null
        // too; both end the service without starting.
        val p = intent?.let { readParams(it) }
            ?: run { stopSelf(); return START_NOT_STICKY }
        // Сплит-режим «РФ напрямую»: по умолчанию false (полный туннель).
        val splitLocal = intent?.getBooleanExtra("splitLocal", false) ?: false
        Thread {
            try {
                startTunnel(p, splitLocal)
            } catch (e: Exception) {
                Log.e(TAG, "start failed", e)
                stopTunnel(); stopSelf()
            }
        }.apply { name = "singbox-start"; start() }
        return START_STICKY
    }

    /**
     * super.onDestroy does not wait for this thread; if a stop already ran, the stopped flag makes
     * this call do nothing.
     */
    override fun onDestroy() {
        Thread { stopTunnel() }.apply { name = "singbox-destroy"; start() }
        super.onDestroy()
    }

    // Synchronized with stopTunnel: a stop that comes while this start runs waits for it and then
    // closes what it opened; after a stop that came first, this start does nothing.
    @Synchronized
    private fun startTunnel(p: RealityTransport, splitLocal: Boolean) {
        if (stopped) return
        // Libbox setup runs once per process and comes before any command server is created.
        ensureSetup(this)
        // Started before the config loads, since the core's startDefaultInterfaceMonitor callback
        // hands its listener to this monitor.
        DefaultNetworkMonitor.start(this)

        // The service passes itself as both handler and platform interface, so the core's
        // callbacks (openTun, protect requests, serviceStop) land on this instance.
        val server = Libbox.newCommandServer(this, this)
        server.start()
        // Stored before the config load, so if startOrReloadService throws, the caller's
        // stopTunnel still closes this server.
        commandServer = server

        val config = configJson(p, splitLocal)
        server.startOrReloadService(config, OverrideOptions())   // бросит при ошибке конфига

        // Set only after the config loaded without an exception; stopAndWait watches this flow for
        // false.
        state.value = true
        // Only the first 10 characters of the public key reach the log.
        Dbg.i(TAG, "sing-box up → ${p.server}:${p.port} sni=${p.serverName} fp=${p.fingerprint} " +
            "flow=${p.flow} pub=${p.publicKey.take(10)} shortId='${p.shortId}' splitLocal=$splitLocal")
    }

    /**
     * Старт CDN-лега: движок xray работает как ЛОКАЛЬНЫЙ SOCKS, а sing-box лишь
     * ведёт TUN и отдаёт трафик на этот SOCKS. Synchronized with stopTunnel, as [startTunnel].
     */
    @Synchronized
    private fun startCdnTunnel(cdn: CdnTransport, splitLocal: Boolean) {
        if (stopped) return
        // xray must be listening before sing-box sends traffic to its local SOCKS port; a false
        // result becomes an exception so onStartCommand's catch runs stopTunnel.
        if (!XrayProcessManager.start(this, cdn))
            throw IllegalStateException("не удалось запустить xray для CDN-лега")
        ensureSetup(this)
        DefaultNetworkMonitor.start(this)

        val server = Libbox.newCommandServer(this, this)
        server.start()
        commandServer = server

        // cdn.server is passed as the domain that the config routes outside the tunnel.
        val config = cdnConfigJson(cdn.server, CDN_SOCKS_PORT, splitLocal)
        server.startOrReloadService(config, OverrideOptions())
        state.value = true
        Dbg.i(TAG, "sing-box up (CDN-лег) → xray socks:$CDN_SOCKS_PORT cdn=${cdn.server} splitLocal=$splitLocal")
    }

    /** sing-box-конфиг для локального SOCKS (от xray): TUN → socks(127.0.0.1:port). */
    private fun cdnConfigJson(cdnDomain: String, socksPort: Int, splitLocal: Boolean): String {
        // Same TUN inbound as configJson, so both modes give the interface the same address and
        // MTU.
        val tun = JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray(listOf(TUN_ADDRESS)))
            .put("mtu", TUN_MTU)
            .put("auto_route", true).put("strict_route", false).put("stack", "gvisor")

        // The local SOCKS outbound tagged "xray" is the route's final target, so unmatched traffic
        // goes through xray.
        val socksOut = JSONObject()
            .put("type", "socks").put("tag", "xray")
            .put("server", "127.0.0.1").put("server_port", socksPort)

        val direct = JSONObject().put("type", "direct").put("tag", "direct")

        val rules = mutableListOf<JSONObject>()
        // Rules are evaluated in order: sniffing first exposes protocol and domain, DNS is then
        // hijacked, the optional split CIDR list goes direct, and the CDN domain goes direct.
        rules.add(JSONObject().put("action", "sniff"))
        rules.add(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        // With splitLocal, destinations in the list from RuGeoIp.cidrs leave through the direct
        // outbound instead of the tunnel.
        if (splitLocal) {
            rules.add(JSONObject()
                .put("ip_cidr", JSONArray(RuGeoIp.cidrs(this))).put("action", "route").put("outbound", "direct"))
        }
        // Сам CDN-домен — вне туннеля, иначе петля (трафик к CDN зашёл бы обратно в TUN).
        rules.add(JSONObject()
            .put("domain", JSONArray(listOf(cdnDomain))).put("action", "route").put("outbound", "direct"))

        val route = JSONObject()
            .put("rules", JSONArray(rules))
            .put("auto_detect_interface", true)
            .put("final", "xray")

        // Unlike configJson, the single UDP DNS server is reached through direct here; ipv4_only
        // matches the IPv4-only TUN address.
        val dns = JSONObject()
            .put("servers", JSONArray(listOf(
                JSONObject().put("type", "udp").put("tag", "local").put("server", "1.1.1.1").put("detour", "direct"))))
            .put("strategy", "ipv4_only")

        val log = JSONObject().put("level", "warn").put("timestamp", false)

        // Assembled into one JSON string that startOrReloadService consumes.
        return JSONObject()
            .put("log", log).put("dns", dns)
            .put("inbounds", JSONArray(listOf(tun)))
            .put("outbounds", JSONArray(listOf(socksOut, direct)))
            .put("route", route)
            .toString()
    }

    /**
     * Synchronized on the service, so it waits for a running start and then closes what that start
     * opened.
     */
    @Synchronized
    private fun stopTunnel() {
        // Reachable from several threads (stop intent, onDestroy, serviceStop, failed start), so
        // only the first call does any teardown.
        if (stopped) return
        stopped = true
        // Each step sits in runCatching so a failure in one still lets the later ones run; the
        // core is closed before the TUN descriptor it uses.
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        // Called in both modes; in Reality mode no xray was started here.
        runCatching { XrayProcessManager.stop() }   // CDN-лег: xray-движок тоже гасим
        runCatching { DefaultNetworkMonitor.stop() }
        runCatching { pfd?.close() }
        pfd = null
        // Clearing starting together with state tells stopAndWait that nothing is running or under
        // way.
        starting = false
        // This flips the flow that stopAndWait's first { !it } waits for.
        state.value = false
    }

    // ── конфиг sing-box (VLESS+Reality поверх TUN) ──
    private fun configJson(p: RealityTransport, splitLocal: Boolean): String {
        val tun = JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray(listOf(TUN_ADDRESS)))
            .put("mtu", TUN_MTU)
            .put("auto_route", true).put("strict_route", false).put("stack", "gvisor")

        // VLESS outbound with uTLS fingerprinting and Reality, built from the server, port, UUID,
        // SNI, fingerprint, public key and short id in p.
        val vless = JSONObject()
            .put("type", "vless").put("tag", "proxy")
            .put("server", p.server).put("server_port", p.port)
            .put("uuid", p.uuid).put("flow", p.flow).put("packet_encoding", "xudp")
            .put("tls", JSONObject()
                .put("enabled", true).put("server_name", p.serverName)
                .put("utls", JSONObject().put("enabled", true).put("fingerprint", p.fingerprint))
                .put("reality", JSONObject()
                    .put("enabled", true).put("public_key", p.publicKey).put("short_id", p.shortId)))

        val direct = JSONObject().put("type", "direct").put("tag", "direct")

        val rules = mutableListOf<JSONObject>()
        // Same rule order as the CDN config, minus the CDN-domain rule.
        rules.add(JSONObject().put("action", "sniff"))
        rules.add(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        if (splitLocal) {
            rules.add(JSONObject()
                .put("ip_cidr", JSONArray(RuGeoIp.cidrs(this)))
                .put("action", "route").put("outbound", "direct"))
        }

        // Anything not routed direct by a rule goes to the "proxy" VLESS outbound.
        val route = JSONObject()
            .put("rules", JSONArray(rules))
            .put("auto_detect_interface", true)
            .put("final", "proxy")

        // The DNS server is reached through the proxy, so lookups also leave through the tunnel.
        val dns = JSONObject()
            .put("servers", JSONArray(listOf(
                JSONObject().put("type", "udp").put("tag", "remote")
                    .put("server", "1.1.1.1").put("detour", "proxy"))))
            .put("strategy", "ipv4_only")

        val log = JSONObject().put("level", "warn").put("timestamp", false)

        return JSONObject()
            .put("log", log).put("dns", dns)
            .put("inbounds", JSONArray(listOf(tun)))
            .put("outbounds", JSONArray(listOf(vless, direct)))
            .put("route", route).toString()
    }

    // ══ PlatformInterface ════════════════════════════════════════════════
    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null intent while the user has not granted VPN consent; a service
        // cannot show that dialog, so this throws instead.
        if (prepare(this) != null)
            throw IllegalStateException("android: нет разрешения VPN")
        // The MTU comes from the core's options, which carry TUN_MTU from the config.
        val b = Builder().setSession("Safe FM").setMtu(options.mtu)
        // From Android Q on, the VPN network is reported as not metered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)

        // Both IPv4 and IPv6 addresses from the core are added.
        val inet4 = options.inet4Address
        while (inet4.hasNext()) { val a = inet4.next(); b.addAddress(a.address(), a.prefix()) }
        val inet6 = options.inet6Address
        while (inet6.hasNext()) { val a = inet6.next(); b.addAddress(a.address(), a.prefix()) }

        // Without autoRoute, no DNS server and no routes are added to the builder.
        if (options.autoRoute) {
            // DNS: адрес, который отдал libbox; если пусто — 1.1.1.1.
            val dnsAddress = runCatching { options.dnsServerAddress?.value }.getOrNull()
            // A blank or unreadable address from libbox falls back to 1.1.1.1.
            b.addDnsServer(dnsAddress.takeUnless { it.isNullOrBlank() } ?: "1.1.1.1")
            // From Android 13 on, route address lists are used; older versions use route ranges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val r4 = options.inet4RouteAddress
                if (r4.hasNext()) while (r4.hasNext()) { val a = r4.next(); b.addRoute(a.address(), a.prefix()) }
                else b.addRoute("0.0.0.0", 0)
                val r6 = options.inet6RouteAddress
                while (r6.hasNext()) { val a = r6.next(); b.addRoute(a.address(), a.prefix()) }
            } else {
                val r4 = options.inet4RouteRange
                if (r4.hasNext()) while (r4.hasNext()) { val a = r4.next(); b.addRoute(a.address(), a.prefix()) }
                else b.addRoute("0.0.0.0", 0)
                val r6 = options.inet6RouteRange
                while (r6.hasNext()) { val a = r6.next(); b.addRoute(a.address(), a.prefix()) }
            }
        }

        // establish returns null when the app is not prepared or its VPN permission was revoked.
        val fd = b.establish()
            ?: throw IllegalStateException("establish() вернул null")
        // The service keeps the ParcelFileDescriptor and closes it in stopTunnel; the core only
        // gets the int.
        pfd = fd
        return fd.fd
    }

    /**
     * Sockets the core opens to the server are protected so they bypass the VPN instead of looping
     * back into the TUN.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }
    /**
     * procfs is used for connection lookups only below Android Q.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * The core's listener is passed to DefaultNetworkMonitor, which must already be started by the
     * start methods.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(listener)
    }
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
    }

    /**
     * Joins ConnectivityManager networks with java.net interfaces by interface name; a network is
     * skipped if its link properties, capabilities, name or matching interface is missing.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(ConnectivityManager::class.java)
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val jiface = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrDefault(emptyList())
        val nets = runCatching { cm?.allNetworks?.toList() }.getOrNull() ?: emptyList()
        for (net in nets) {
            if (cm == null) continue
            val lp = cm.getLinkProperties(net) ?: continue
            val nc = cm.getNetworkCapabilities(net) ?: continue
            val name = lp.interfaceName ?: continue
            val jn = jiface.firstOrNull { it.name == name } ?: continue
            val item = io.nekohasekai.libbox.NetworkInterface().apply {
                this.name = name
                index = jn.index
                // The MTU read can fail, so it sits in runCatching and the item is still added.
                runCatching { setMTU(jn.mtu) }
                // Тип: 0 — Wi-Fi, 1 — сотовая, 2 — Ethernet, 3 — прочее.
                type = when {
                    // Transports are checked in order, so a network with both Wi-Fi and cellular
                    // transport is reported as 0.
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // addresses — минимум для идентификации
                val parts = mutableListOf<String>()
                for (ia in jn.interfaceAddresses) {
                    val host: String? = runCatching { InetAddress.getByAddress(ia.address.address).hostAddress }.getOrNull()
                    if (host != null) {
                        parts += "$host/${ia.networkPrefixLength}"
                    }
                }
                addresses = StringArray(parts.iterator())
                // DNS
                val dnsParts = mutableListOf<String>()
                for (ds in lp.dnsServers) { val hs = ds.hostAddress; if (hs != null) dnsParts += hs }
                this.setDNSServer(StringArray(dnsParts.iterator()))
                // Флаги: UP|RUNNING — только для сетей с доступом в интернет.
                val f0 = if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0
                val f1 = if (jn.isLoopback) OsConstants.IFF_LOOPBACK else 0
                val f2 = if (jn.isPointToPoint) OsConstants.IFF_POINTOPOINT else 0
                val f3 = if (jn.supportsMulticast()) OsConstants.IFF_MULTICAST else 0
                // For example, a network with internet capability and multicast support gets
                // IFF_UP|IFF_RUNNING|IFF_MULTICAST; one without internet capability gets no UP or
                // RUNNING flag.
                this.setFlags(f0 or f1 or f2 or f3)
                // Metered is simply the inverse of NET_CAPABILITY_NOT_METERED.
                this.setMetered(!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            }
            result += item
        }
        return InterfaceArray(result.iterator())
    }

    /**
     * Single-pass adapter from a Kotlin iterator to libbox's StringIterator.
     */
    private class StringArray(private val it: Iterator<String>) : StringIterator {
        override fun hasNext(): Boolean = it.hasNext()
        override fun next(): String = it.next()
        override fun len(): Int = 0
    }
    /**
     * Single-pass adapter handing the built interface list to the core.
     */
    private class InterfaceArray(private val it: Iterator<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = it.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = it.next()
    }
    override fun clearDNSCache() {}
    /**
     * True makes the core call autoDetectInterfaceControl for its sockets, which protects them.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun includeAllNetworks(): Boolean = false
    override fun sendNotification(notification: Notification) {}
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner? = throw IllegalStateException("android: connection owner lookup не используется")
    override fun serviceReload() {}
    // По запросу ядра гасим туннель и сам сервис.
    override fun serviceStop() { Thread { stopTunnel(); stopSelf() }.apply { name = "singbox-svcstop"; start() } }
    /**
     * Returns an empty status object instead of null.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus? = SystemProxyStatus()
    override fun setSystemProxyEnabled(enabled: Boolean) {}
    override fun underNetworkExtension(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    /**
     * An empty iterator: no extra system certificates are handed to the core.
     */
    override fun systemCertificates(): StringIterator? = StringArray(emptyList<String>().iterator())
    override fun writeDebugMessage(message: String?) {
        if (message != null) Dbg.i(TAG, "sb: $message")
    }

    /**
     * server, uuid, publicKey and serverName are required; port defaults to 443, shortId to empty,
     * fingerprint to "chrome" and flow to "xtls-rprx-vision". Keys match those written by start.
     */
    private fun readParams(intent: Intent): RealityTransport? {
        val server = intent.getStringExtra("server") ?: return null
        val port = intent.getIntExtra("port", 443)
        val uuid = intent.getStringExtra("uuid") ?: return null
        val pub = intent.getStringExtra("publicKey") ?: return null
        val sid = intent.getStringExtra("shortId") ?: ""
        val sni = intent.getStringExtra("serverName") ?: return null
        val fp = intent.getStringExtra("fingerprint") ?: "chrome"
        val flow = intent.getStringExtra("flow") ?: "xtls-rprx-vision"
        return RealityTransport(server, port, uuid, pub, sid, sni, fp, flow)
    }

    companion object {
        /**
         * True from a successful config load until stopTunnel; it lives in the companion, so every
         * caller sees the same flow.
         */
        val state = MutableStateFlow(false)
        /** Set by a start request and cleared by stopTunnel, so stopAndWait also stops a start under way. */
        @Volatile private var starting = false
        private const val TAG = "QuaroNo/SingBox"
        private const val ACTION_STOP = "ru.quarono.app.SINGBOX_STOP"
        private const val TUN_ADDRESS = "198.18.0.1/30"
        private const val TUN_MTU = 9000

        /** Порт локального SOCKS xray для CDN-лега (sing-box ест трафик отсюда). */
        private const val CDN_SOCKS_PORT = XrayProcessManager.SOCKS_PORT

        /**
         * Per-process flag; ensureSetup checks it under the companion's lock, so concurrent starts
         * set libbox up only once.
         */
        @Volatile private var setupDone = false

        @Synchronized
        private fun ensureSetup(ctx: Context) {
            if (setupDone) return
            val base = ctx.filesDir
            // Working data goes under filesDir in "sb-work" and temporary files into cacheDir;
            // mkdirs is harmless if the folder exists.
            val work = File(base, "sb-work").apply { mkdirs() }
            val opts = SetupOptions().apply {
                basePath = base.absolutePath
                workingPath = work.absolutePath
                tempPath = ctx.cacheDir.absolutePath
                commandServerListenPort = 0
                logMaxLines = 3000
                debug = false
            }
            Libbox.setup(opts)
            Libbox.setLocale("ru")
            setupDone = true
        }

        /**
         * starting is set before the intent is sent, so a stopAndWait just after this call still
         * sends a stop even though onStartCommand has not run yet.
         */
        fun start(ctx: Context, p: RealityTransport, splitLocal: Boolean = false) {
            starting = true
            ctx.startService(
                Intent(ctx, SingBoxTunnelService::class.java)
                    .putExtra("server", p.server).putExtra("port", p.port)
                    .putExtra("uuid", p.uuid).putExtra("publicKey", p.publicKey)
                    .putExtra("shortId", p.shortId).putExtra("serverName", p.serverName)
                    .putExtra("fingerprint", p.fingerprint).putExtra("flow", p.flow)
                    .putExtra("splitLocal", splitLocal),
            )
        }

        /** Старт CDN-лега: параметры сериализуются в JSON. */
        fun startCdn(ctx: Context, cdn: CdnTransport, splitLocal: Boolean = false) {
            // Same early starting flag as start; parameters travel as one JSON string that
            // cdnFromJson reads back.
            starting = true
            ctx.startService(
                Intent(ctx, SingBoxTunnelService::class.java)
                    .putExtra("mode", "cdn")
                    .putExtra("cdnJson", cdnToJson(cdn))
                    .putExtra("splitLocal", splitLocal),
            )
        }

        fun stop(ctx: Context) {
            // Sent through startService, so a service that is not running is created just to run
            // the stop branch.
            ctx.startService(Intent(ctx, SingBoxTunnelService::class.java).setAction(ACTION_STOP))
        }

        /** Запросить стоп и дождаться остановки туннеля (не дольше 6 с). */
        suspend fun stopAndWait(ctx: Context) {
            // Returns at once when neither a tunnel nor a start is under way, without sending a stop
            // intent; a start still loading its config is stopped too.
            if (!state.value && !starting) return
            stop(ctx)
            // StateFlow.first checks the current value first, so it returns at once if state is
            // already false; after 6 s it gives up without an error.
            withTimeoutOrNull(6_000) { state.first { !it } }
        }

        /**
         * Keys here must match cdnFromJson exactly; note the key "uplinkHTTPMethod" for the
         * uplinkHttpMethod property.
         */
        private fun cdnToJson(c: CdnTransport): String = JSONObject()
            .put("server", c.server).put("port", c.port).put("uuid", c.uuid)
            .put("sni", c.sni).put("path", c.path).put("host", c.host).put("mode", c.mode)
            .put("xPaddingBytes", c.xPaddingBytes)
            .put("xPaddingObfsMode", c.xPaddingObfsMode)
            .put("xPaddingKey", c.xPaddingKey).put("xPaddingHeader", c.xPaddingHeader)
            .put("xPaddingPlacement", c.xPaddingPlacement).put("xPaddingMethod", c.xPaddingMethod)
            .put("uplinkHTTPMethod", c.uplinkHttpMethod)
            .toString()

        private fun cdnFromJson(s: String): CdnTransport {
            // Every key is required: a missing one makes getString, getInt or getBoolean throw,
            // which onStartCommand turns into a stopped service.
            val j = JSONObject(s)
            return CdnTransport(
                server = j.getString("server"), port = j.getInt("port"),
                uuid = j.getString("uuid"), sni = j.getString("sni"),
                path = j.getString("path"), host = j.getString("host"),
                mode = j.getString("mode"), xPaddingBytes = j.getString("xPaddingBytes"),
                xPaddingObfsMode = j.getBoolean("xPaddingObfsMode"),
                xPaddingKey = j.getString("xPaddingKey"),
                xPaddingHeader = j.getString("xPaddingHeader"),
                xPaddingPlacement = j.getString("xPaddingPlacement"),
                xPaddingMethod = j.getString("xPaddingMethod"),
                uplinkHttpMethod = j.getString("uplinkHTTPMethod"),
            )
        }
    }
}
