/*
 * Wraps the amnezia-awg GoBackend around one fixed tunnel and mirrors its state into a StateFlow.
 * up and down switch the backend on the IO dispatcher and then set the state themselves. The
 * backend can also push changes through onStateChange. lastHandshakeAgeMs reads peer statistics
 * only while the state is UP.
 */
package ru.quarono.app.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/** Обёртка над GoBackend: connect/disconnect + отслеживание состояния через Flow. */
class TunnelManager(context: Context) {

    private val backend: Backend = GoBackend(context.applicationContext)
    private val tunnel = object : Tunnel {
        override fun getName() = "quarono"
        override fun onStateChange(newState: Tunnel.State) {
            state.value = newState
        }
    }

    val state = MutableStateFlow(Tunnel.State.DOWN)

    suspend fun up(config: Config) = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.UP, config)
        state.value = Tunnel.State.UP
    }

    suspend fun down() = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
        state.value = Tunnel.State.DOWN
    }

    /** Мс с последнего handshake, либо null если ещё не было / туннель выключен. */
    suspend fun lastHandshakeAgeMs(): Long? = withContext(Dispatchers.IO) {
        // Returns null when the tunnel is not UP, when reading statistics throws, or when no peer
        // has a positive handshake time; for example, a newest handshake at 1000 ms with the clock
        // at 26000 gives 25000.
        if (state.value != Tunnel.State.UP) return@withContext null
        val stats = runCatching { backend.getStatistics(tunnel) }.getOrNull() ?: return@withContext null
        val latest = stats.peers().mapNotNull { key -> stats.peer(key)?.latestHandshakeEpochMillis() }
            .filter { it > 0 }.maxOrNull() ?: return@withContext null
        System.currentTimeMillis() - latest
    }
}
