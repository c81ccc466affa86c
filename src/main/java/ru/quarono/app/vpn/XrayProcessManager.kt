package ru.quarono.app.vpn

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.quarono.app.net.CdnTransport
import ru.quarono.app.util.Dbg

/**
 * Запуск Xray как CDN-транспорта (vless + xhttp + tls).
 *
 * Xray поднимает локальный SOCKS5 на 127.0.0.1:[SOCKS_PORT].
 * Бинарь libxray.so берётся из nativeLibraryDir.
 * Клиентский конфиг собирается по [CdnTransport].
 */
object XrayProcessManager {

    private const val TAG = "XrayProc"
    const val SOCKS_PORT = 21808
    private const val CONFIG_NAME = "xray-cdn.json"

    /**
     * Volatile so that isRunning, which is not synchronized, sees the latest handle written by
     * start or stop.
     */
    @Volatile private var proc: Process? = null

    /** Запустить Xray под [cdn]. Текущий процесс (если был) останавливается. */
    @Synchronized
    fun start(context: Context, cdn: CdnTransport): Boolean {
        stop()
        val bin = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        if (!bin.exists()) { Log.e(TAG, "libxray.so отсутствует в native-каталоге: ${bin.path}"); return false }
        // The config is rewritten under the same file name on every start, replacing the previous
        // run's settings.
        val cfg = File(context.filesDir, CONFIG_NAME).apply { writeText(configJson(cdn)) }
        return try {
            proc = ProcessBuilder(bin.path, "run", "-c", cfg.path)
                .directory(context.filesDir)
                .redirectErrorStream(true)
                .apply { redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null"))) }
                .start()
            Dbg.i(TAG, "xray запущен (socks 127.0.0.1:$SOCKS_PORT → ${cdn.server})")
            true
        } catch (e: Exception) {
            // On failure proc is cleared so isRunning reports false, and start returns false, the
            // same result as when the binary is missing.
            Log.e(TAG, "не удалось запустить xray: ${e.message}"); proc = null; false
        }
    }

    @Synchronized
    fun stop() {
        proc?.let { runCatching { it.destroy() }; proc = null; Dbg.i(TAG, "xray остановлен") }
    }

    /**
     * Is true only while the started process is alive. A process that exits on its own reads as
     * false here, even though proc is not cleared.
     */
    val isRunning: Boolean get() = proc?.isAlive == true

    /** vless-over-xhttp+tls конфиг под текущий [CdnTransport]. */
    private fun configJson(cdn: CdnTransport): String {
        val inbound = JSONObject()
            .put("listen", "127.0.0.1").put("port", SOCKS_PORT).put("protocol", "socks")
            .put("settings", JSONObject().put("udp", true))
        val outbound = JSONObject()
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray(listOf(JSONObject()
                .put("address", cdn.server).put("port", cdn.port)
                .put("users", JSONArray(listOf(JSONObject().put("id", cdn.uuid).put("encryption", "none"))))))))
            .put("streamSettings", JSONObject()
                .put("network", "xhttp").put("security", "tls")
                .put("tlsSettings", JSONObject().put("serverName", cdn.sni).put("allowInsecure", false))
                .put("xhttpSettings", JSONObject()
                    .put("host", cdn.host).put("path", cdn.path).put("mode", cdn.mode)
                    .put("extra", JSONObject()
                        .put("xPaddingBytes", cdn.xPaddingBytes)
                        .put("xPaddingObfsMode", cdn.xPaddingObfsMode)
                        .put("xPaddingKey", cdn.xPaddingKey)
                        .put("xPaddingHeader", cdn.xPaddingHeader)
                        .put("xPaddingPlacement", cdn.xPaddingPlacement)
                        .put("xPaddingMethod", cdn.xPaddingMethod)
                        .put("uplinkHTTPMethod", cdn.uplinkHttpMethod))))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("inbounds", JSONArray(listOf(inbound)))
            .put("outbounds", JSONArray(listOf(outbound)))
            .toString()
    }
}
