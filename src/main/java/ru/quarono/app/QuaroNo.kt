package ru.quarono.app

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.backend.Tunnel
import ru.quarono.app.net.AmneziaTransport
import ru.quarono.app.net.ApiClient
import ru.quarono.app.net.ApiException
import ru.quarono.app.net.AppVersionInfo
import ru.quarono.app.net.Country
import ru.quarono.app.net.Me
import ru.quarono.app.net.Subscription
import ru.quarono.app.net.Tokens
import ru.quarono.app.settings.SettingsStore
import ru.quarono.app.util.Dbg
import ru.quarono.app.vpn.AwgConfig
import ru.quarono.app.vpn.SingBoxTunnelService
import ru.quarono.app.vpn.TunnelController
import ru.quarono.app.vpn.TunnelManager
import ru.quarono.app.vpn.WgKeys

/**
 * Общее ядро: сессия, API и туннель. Every network call goes through it; one instance per process.
 */
class QuaroNo private constructor(private val context: Context) {

    /** What a successful [connect] reports. */
    data class Connected(val countryCode: String, val status: String)

    private val api = ApiClient()
    private val prefs = context.getSharedPreferences("quarono_session", Context.MODE_PRIVATE)
    private val tunnels = TunnelManager(context)
    /** The device key is made at the first connect. */
    private val keys by lazy { WgKeys(context) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val refreshLock = Mutex()
    /** Held by a teardown; a connect waits for it, so the teardown can't end the connect's new server session. */
    private val teardownLock = Mutex()
    private var watchJob: Job? = null

    /* ---------------- Session ---------------- */

    /** The saved tokens survive a restart. */
    fun isLoggedIn(): Boolean = prefs.getString(KEY_ACCESS, null) != null

    suspend fun login(email: String, password: String) = save(api.login(email, password))

    suspend fun requestCode(email: String) = api.requestCode(email)

    suspend fun verifyCode(email: String, code: String) = save(api.verifyCode(email, code))

    /** Ends the tunnel, then the server session; the local tokens are dropped whatever it answers. */
    suspend fun logout() {
        disconnect()
        try {
            prefs.getString(KEY_ACCESS, null)?.let { api.logout(it) }
        } finally {
            dropTokens()
            // The model's toggle and notification follow the record.
            TunnelController.markDown()
        }
    }

    suspend fun appVersion(): AppVersionInfo = api.appVersion()

    suspend fun setPassword(password: String) = authed { api.setPassword(password, it) }

    suspend fun me(): Me = authed { api.me(it) }

    suspend fun subscription(): Subscription? = authed { api.subscription(it) }

    suspend fun countries(): List<Country> = api.countries()

    suspend fun createHandoff(): String = authed { api.createHandoff(it) }

    private fun save(t: Tokens) {
        prefs.edit().putString(KEY_ACCESS, t.accessToken).putString(KEY_REFRESH, t.refreshToken).apply()
    }

    private fun dropTokens() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /** Calls [call] with the access token; a 401 refreshes the pair once and retries. */
    private suspend fun <T> authed(call: suspend (String) -> T): T {
        val token = prefs.getString(KEY_ACCESS, null) ?: throw ApiException(401, "нет сессии")
        try {
            return call(token)
        } catch (e: ApiException) {
            if (e.status != 401) throw e
        }
        return call(refreshed(token))
    }

    /**
     * A fresh access token. Parallel calls that hit the same expired token refresh only once; a 401 from
     * the refresh drops the session and reaches the caller.
     */
    private suspend fun refreshed(expired: String): String = refreshLock.withLock {
        prefs.getString(KEY_ACCESS, null)?.takeIf { it != expired }?.let { return@withLock it }
        val refresh = prefs.getString(KEY_REFRESH, null) ?: throw ApiException(401, "нет сессии")
        val t = try {
            api.refresh(refresh)
        } catch (e: ApiException) {
            if (e.status == 401) dropTokens()
            throw e
        }
        save(t)
        t.accessToken
    }

    /* ---------------- Tunnel ---------------- */

    fun isTunnelUp(): Boolean = tunnels.state.value == Tunnel.State.UP || SingBoxTunnelService.state.value

    /**
     * Connects to [countryCode] (null: the recommended country, else the first available): AmneziaWG
     * transports in order (skipped with [forceReality]), then Reality, then CDN. [onStatus] names each leg tried.
     */
    suspend fun connect(countryCode: String?, forceReality: Boolean, onStatus: (String) -> Unit): Connected {
        stopWatching()
        teardownLock.withLock {}
        val code = countryCode ?: countries().let { list ->
            (list.firstOrNull { it.recommended } ?: list.firstOrNull { it.available })?.code
        } ?: throw IllegalStateException("Нет доступных стран для подключения")
        val r = authed { api.connect(code, keys.publicKeyBase64, it) }
        val splitLocal = SettingsStore(context).splitLocalSites

        if (!forceReality) for (t in r.transports) {
            onStatus("Подключаемся через AmneziaWG…")
            if (tryAwg(t)) return watch(r.countryCode, "AmneziaWG", tunnels.state.map { it == Tunnel.State.UP })
        }
        r.reality?.let {
            onStatus("Пробуем Reality…")
            if (trySingBox { SingBoxTunnelService.start(context, it, splitLocal) }) {
                return watch(r.countryCode, "Reality", SingBoxTunnelService.state)
            }
        }
        r.cdn?.let {
            onStatus("Пробуем CDN…")
            if (trySingBox { SingBoxTunnelService.startCdn(context, it, splitLocal) }) {
                return watch(r.countryCode, "CDN", SingBoxTunnelService.state)
            }
        }
        disconnect()
        throw IllegalStateException("Не удалось подключиться. Попробуйте другую страну или повторите позже.")
    }

    /** Up once a handshake shows within [HANDSHAKE_WAIT_MS]; otherwise the tunnel goes down again. */
    private suspend fun tryAwg(t: AmneziaTransport): Boolean {
        quietly("AmneziaWG ${t.endpoint}") {
            tunnels.up(AwgConfig.build(t, keys.privateKeyBase64))
            repeat((HANDSHAKE_WAIT_MS / POLL_MS).toInt()) {
                if (tunnels.lastHandshakeAgeMs() != null) return true
                delay(POLL_MS)
            }
        }
        quietly("AmneziaWG down") { tunnels.down() }
        return false
    }

    /** Starts a sing-box leg and waits up to [LEG_TIMEOUT_MS] for it to come up. */
    private suspend fun trySingBox(start: () -> Unit): Boolean {
        quietly("sing-box start") {
            start()
            if (withTimeoutOrNull(LEG_TIMEOUT_MS) { SingBoxTunnelService.state.first { it } } != null) return true
        }
        SingBoxTunnelService.stopAndWait(context)
        return false
    }

    /** Watches the leg's own state: a drop the app did not ask for marks the tunnel down. */
    private fun watch(country: String, leg: String, legUp: Flow<Boolean>): Connected {
        watchJob = scope.launch {
            legUp.first { !it }
            Dbg.i(TAG, "$leg dropped")
            TunnelController.markDown()
        }
        return Connected(country, "Подключено · $leg")
    }

    private fun stopWatching() {
        watchJob?.cancel()
        watchJob = null
    }

    /** Stops the leg that is up and ends the server session; failures are only logged. */
    suspend fun disconnect() = teardownLock.withLock {
        stopWatching()
        if (tunnels.state.value != Tunnel.State.DOWN) quietly("AmneziaWG down") { tunnels.down() }
        quietly("sing-box stop") { SingBoxTunnelService.stopAndWait(context) }
        if (isLoggedIn()) quietly("vpn/disconnect") { authed { api.disconnect(it) } }
    }

    /**
     * Reconnects an AmneziaWG leg whose last handshake is older than [BLACK_HOLE_MS] (or missing), and marks
     * down a remembered tunnel whose leg is already gone.
     */
    suspend fun healIfBlackHoled(reason: String) {
        Dbg.i(TAG, "heal check: $reason")
        if (tunnels.state.value == Tunnel.State.UP) {
            val age = tunnels.lastHandshakeAgeMs()
            if (age != null && age < BLACK_HOLE_MS) return
            Dbg.i(TAG, "AmneziaWG black-holed (handshake age $age ms), reconnecting")
            val country = TunnelController.countryCode
            disconnect()
            try {
                val r = connect(country, false) {}
                TunnelController.markUp(r.status, r.countryCode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Dbg.i(TAG, "heal failed: ${e.message}")
                TunnelController.markDown()
            }
        } else if (TunnelController.active && !isTunnelUp()) {
            TunnelController.markDown()
        }
    }

    /** Runs [block] and only logs a failure; unlike runCatching, a cancellation still propagates. */
    private inline fun quietly(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Dbg.i(TAG, "$what: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "QuaroNo"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val HANDSHAKE_WAIT_MS = 5_000L
        private const val POLL_MS = 250L
        private const val LEG_TIMEOUT_MS = 15_000L
        /** WireGuard re-handshakes every 2 minutes, so an older handshake means a dead tunnel. */
        private const val BLACK_HOLE_MS = 3 * 60_000L

        @Volatile private var instance: QuaroNo? = null

        /** The process-wide core; a different application context (a new test Application) gets a new one. */
        @Synchronized
        fun get(context: Context): QuaroNo {
            val app = context.applicationContext
            instance?.let { if (it.context === app) return it else it.scope.cancel() }
            return QuaroNo(app).also { instance = it }
        }
    }
}
