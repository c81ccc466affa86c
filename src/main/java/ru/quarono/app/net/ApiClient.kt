/*
 * Calls the service's JSON HTTP API, running each public call on Dispatchers.IO and turning
 * responses into Tokens, Me, Subscription, Country, ConnectResult and similar values. Public
 * methods build a JSONObject body and pass it to post, get or getArray; these open a connection
 * through open and read it through readBody, which throws ApiException for any status outside
 * 200..299. No state is kept between calls: the caller passes access or refresh tokens into each
 * call and must store the new Tokens returned by login, verifyCode and refresh.
 */
package ru.quarono.app.net

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.quarono.app.BuildConfig
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

class ApiClient {

    /** Сведения об устройстве, передаваемые при входе. */
    private fun device(): JSONObject = JSONObject()
        .put("name", Build.MODEL)
        .put("platform", "Android")
        .put("appVersion", BuildConfig.VERSION_NAME)

    /* ---------------- Auth ---------------- */

    /** Вход по email и паролю. */
    suspend fun login(email: String, password: String): Tokens = withContext(Dispatchers.IO) {
        // device() adds the model, the platform and the app version to the login body. getString
        // throws JSONException if either token is missing, so a partial response fails instead of
        // producing empty tokens.
        val body = JSONObject().put("email", email).put("password", password).put("device", device())
        // bearer is null because no session exists yet at login.
        val j = post("auth/login", body, bearer = null)
        Tokens(j.getString("accessToken"), j.getString("refreshToken"))
    }

    /** Запросить код подтверждения для email. */
    suspend fun requestCode(email: String) = withContext(Dispatchers.IO) {
        post("auth/request-code", JSONObject().put("email", email), bearer = null)
        // The parsed response is discarded; the trailing Unit makes withContext return Unit
        // instead of the JSONObject.
        Unit
    }

    /** Подтвердить код и получить токены. */
    suspend fun verifyCode(email: String, code: String): Tokens = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("code", code).put("device", device())
        val j = post("auth/verify-code", body, bearer = null)
        Tokens(j.getString("accessToken"), j.getString("refreshToken"))
    }

    /** Задать/сменить пароль. */
    suspend fun setPassword(password: String, accessToken: String) = withContext(Dispatchers.IO) {
        // The new password is sent under the caller's access token, so this only works inside an
        // authenticated session.
        post("auth/set-password", JSONObject().put("password", password), bearer = accessToken)
        Unit
    }

    /**
     * Создать handoff-токен.
     * Запрос идёт с токеном приложения; возвращается значение поля `token`.
     */
    suspend fun createHandoff(accessToken: String): String = withContext(Dispatchers.IO) {
        // Even with no fields, the body is written as "{}". A response without a "token" field
        // throws instead of returning a value.
        val j = post("auth/handoff", JSONObject(), bearer = accessToken)
        j.getString("token")
    }

    /** Обменять refresh-токен на новую пару токенов. */
    suspend fun refresh(refreshToken: String): Tokens = withContext(Dispatchers.IO) {
        val body = JSONObject().put("refreshToken", refreshToken)
        // The refresh token travels in the body, and no Authorization header is sent.
        val j = post("auth/refresh", body, bearer = null)
        Tokens(j.getString("accessToken"), j.getString("refreshToken"))
    }

    /** Завершить текущую сессию на сервере; ошибки игнорируются. */
    suspend fun logout(accessToken: String) = withContext(Dispatchers.IO) {
        // runCatching absorbs ApiException, network and parse errors, so logout finishes locally
        // whatever the server replies.
        runCatching { post("auth/logout", JSONObject(), bearer = accessToken) }
        Unit
    }

    /* ---------------- Account ---------------- */

    suspend fun me(accessToken: String): Me = withContext(Dispatchers.IO) {
        val j = get("me", bearer = accessToken)
        // id and email are required. role falls back to "user" and hasPassword falls back to false
        // when they are absent.
        Me(j.getString("id"), j.getString("email"), j.optString("role", "user"), j.optBoolean("hasPassword", false))
    }

    suspend fun subscription(accessToken: String): Subscription? = withContext(Dispatchers.IO) {
        val j = get("subscription/current", bearer = accessToken)
        // isNull is true both for a missing key and for a JSON null, so either case returns null
        // instead of throwing.
        if (j.isNull("subscription")) return@withContext null
        val s = j.getJSONObject("subscription")
        Subscription(
            status = s.getString("status"),
            expiresAt = s.getString("expiresAt"),
            isTrial = j.optBoolean("isTrial", false),
        )
    }

    /** Сведения о последней версии приложения (без токена). */
    suspend fun appVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        // The request is sent without a bearer, through get's null default.
        val j = get("app/version")
        AppVersionInfo(
            latestCode = j.getInt("latestCode"),
            downloadUrl = j.getString("downloadUrl"),
            mandatory = j.optBoolean("mandatory", false),
        )
    }

    /* ---------------- VPN ---------------- */

    suspend fun countries(): List<Country> = withContext(Dispatchers.IO) {
        val arr = getArray("vpn/countries")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // availableNodes defaults to 1, so a missing count counts as available. A count of 0
            // or less gives false.
            Country(o.getString("countryCode"), o.optBoolean("recommended", false), o.optInt("availableNodes", 1) > 0)
        }
    }

    suspend fun connect(countryCode: String, devicePublicKey: String, accessToken: String): ConnectResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("countryCode", countryCode).put("devicePublicKey", devicePublicKey)
            val j = post("vpn/connect", body, bearer = accessToken)
            // Every amneziawg entry is added to this list, but reality and cdn keep only the last
            // entry of their protocol. Entries with any other protocol value are skipped.
            val transports = ArrayList<AmneziaTransport>()
            var reality: RealityTransport? = null
            var cdn: CdnTransport? = null
            val ts = j.getJSONArray("transports")
            for (i in 0 until ts.length()) {
                val t = ts.getJSONObject(i)
                // A missing "protocol" throws and aborts the whole connect call. For vless_xhttp,
                // sni and host fall back to server; for example, server "a.example" with no sni
                // gives sni "a.example". The getString("server") fallback is evaluated even when
                // sni or host is present, so a missing server throws regardless.
                when (t.getString("protocol")) {
                    "amneziawg" -> {
                        // H1–H4 are read with getLong, so they may exceed the Int range. Jc, Jmin,
                        // Jmax, S1 and S2 must fit in an Int.
                        val ob = t.getJSONObject("obfuscation")
                        transports += AmneziaTransport(
                            serverPublicKey = t.getString("serverPublicKey"),
                            endpoint = t.getString("endpoint"),
                            address = t.getString("address"),
                            dns = t.getJSONArray("dns").toStringList(),
                            allowedIps = t.getJSONArray("allowedIps").toStringList(),
                            jc = ob.getInt("Jc"),
                            jmin = ob.getInt("Jmin"),
                            jmax = ob.getInt("Jmax"),
                            s1 = ob.getInt("S1"),
                            s2 = ob.getInt("S2"),
                            h1 = ob.getLong("H1"),
                            h2 = ob.getLong("H2"),
                            h3 = ob.getLong("H3"),
                            h4 = ob.getLong("H4"),
                        )
                    }
                    "reality" -> reality = RealityTransport(
                        server = t.getString("server"),
                        port = t.getInt("port"),
                        uuid = t.getString("uuid"),
                        publicKey = t.getString("publicKey"),
                        shortId = t.optString("shortId", ""),
                        serverName = t.getString("serverName"),
                        fingerprint = t.optString("fingerprint", "chrome"),
                        flow = t.optString("flow", "xtls-rprx-vision"),
                    )
                    "vless_xhttp" -> cdn = CdnTransport(
                        server = t.getString("server"),
                        port = t.getInt("port"),
                        uuid = t.getString("uuid"),
                        sni = t.optString("sni", t.getString("server")),
                        path = t.getString("path"),
                        host = t.optString("host", t.getString("server")),
                        mode = t.optString("mode", "packet-up"),
                        xPaddingBytes = t.optString("xPaddingBytes", "100-1000"),
                        xPaddingObfsMode = t.optBoolean("xPaddingObfsMode", true),
                        xPaddingKey = t.optString("xPaddingKey", "_dc"),
                        xPaddingHeader = t.optString("xPaddingHeader", "X-Cache"),
                        xPaddingPlacement = t.optString("xPaddingPlacement", "queryInHeader"),
                        xPaddingMethod = t.optString("xPaddingMethod", "tokenish"),
                        uplinkHttpMethod = t.optString("uplinkHTTPMethod", "GET"),
                    )
                }
            }
            // sessionId, nodeId and countryCode are required. transports may be empty, and reality
            // or cdn may be null when the response has no such entry.
            ConnectResult(
                sessionId = j.getString("sessionId"),
                nodeId = j.getString("nodeId"),
                countryCode = j.getString("countryCode"),
                transports = transports,
                reality = reality,
                cdn = cdn,
            )
        }

    /** Завершить VPN-сессию на сервере; ошибки игнорируются. */
    suspend fun disconnect(accessToken: String) = withContext(Dispatchers.IO) {
        // As with logout, all failures are swallowed, so disconnecting locally never waits on a
        // successful server call.
        runCatching { post("vpn/disconnect", JSONObject(), bearer = accessToken) }
        Unit
    }

    /* ---------------- HTTP plumbing ---------------- */

    private fun post(path: String, body: JSONObject, bearer: String?): JSONObject {
        // Inside apply, doOutput and Content-Type are set before the body is written. Writing to
        // outputStream sends the request headers, so headers set afterwards would not take effect.
        val conn = open(path, "POST", bearer).apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // On an error status readBody throws before any parsing. On success, an empty or
        // non-object body makes JSONObject throw JSONException.
        return JSONObject(readBody(conn))
    }

    /**
     * bearer defaults to null, so a plain get(path) is unauthenticated.
     */
    private fun get(path: String, bearer: String? = null): JSONObject =
        JSONObject(readBody(open(path, "GET", bearer)))

    /**
     * Always unauthenticated; the response must be a JSON array, otherwise JSONArray throws.
     */
    private fun getArray(path: String): JSONArray =
        JSONArray(readBody(open(path, "GET", null)))

    private fun open(path: String, method: String, bearer: String?): HttpURLConnection {
        // The base comes from the system property "quarono.api.base" or the fallback, and path is
        // appended directly. The base must therefore end with "/", as "…example/" + "me" gives
        // "…example/me".
        val url = URL(System.getProperty("quarono.api.base", "https://api.service.example/") + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 12 s to connect and 15 s to read. Exceeding
            // either throws SocketTimeoutException to the caller.
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Reading responseCode sends the request and blocks until a status arrives; network
        // failures surface here as IOException.
        val code = conn.responseCode
        // errorStream can be null when the error has no body, and the elvis below turns that into
        // an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.use { BufferedReader(it.reader()).readText() } ?: ""
        if (code in 200..299) return text
        // The status and raw error body are passed on; for example, a 401 with a JSON message
        // becomes ApiException(401, that text).
        throw ApiException(code, text)
    }
}

/**
 * Keeps element order, and an empty array gives an empty list.
 */
private fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }
