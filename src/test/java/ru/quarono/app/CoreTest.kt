/*
 * Exercises AppModel, QuaroNo and the vpn package directly, without UI, against the ApiServer that
 * TestEnv.setUp returns. Models run on this test's own main-dispatcher scope. Helpers drive each
 * step and wait for it to settle: signedIn logs in and can pay, on and off toggle the VPN and wait
 * for settled states, and reconnected watches Libbox's last config for a reconnect caused by a
 * setting. Assertions read shared process state: TunnelController's record, the Services registry
 * of running service instances, server counters such as vpnSessions and udpPackets, and the
 * sing-box JSON config. Private fields are reached by reflection to force a tunnel state or age
 * handshakes. Time passes through waitFor, one 100 ms looper step per check, and idle builds on
 * it.
 */
package ru.quarono.app

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowVpnService
import ru.quarono.app.TestEnv.waitFor
import ru.quarono.app.settings.SettingsStore
import ru.quarono.app.vpn.RuGeoIp
import ru.quarono.app.vpn.SingBoxTunnelService
import ru.quarono.app.vpn.TunnelController
import ru.quarono.app.vpn.TunnelForegroundService
import ru.quarono.app.vpn.TunnelManager
import ru.quarono.app.vpn.WgKeys
import ru.quarono.app.vpn.XrayProcessManager
import stubs.ApiServer
import stubs.ShadowVpnServiceBuilder
import stubs.Services

/** The jobs that run in the model and the core (AppModel, QuaroNo, the vpn package), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class CoreTest {
    /**
     * Assigned in every setUp from TestEnv.setUp.
     */
    private lateinit var server: ApiServer
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up through QuaroNo.get on each access, as the app's code does.
     */
    private val core get() = QuaroNo.get(ctx)
    // Like MainActivity's lifecycleScope.
    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())

    /**
     * Runs before every test; TestEnv is reset first and its server kept.
     */
    @Before fun setUp() {
        server = TestEnv.setUp()
        // A null prepare result means VpnService.prepare reports consent as given, so connects
        // need no activity.
        ShadowVpnService.setPrepareResult(null) // VPN consent given
    }

    @After fun tearDown() {
        // The scope is cancelled first, so model coroutines stop before TestEnv resets the server
        // under them.
        scope.cancel()
        TestEnv.tearDown()
        // Waits until sing-box reports down, so no running tunnel outlives the test.
        waitFor("sing-box down") { !SingBoxTunnelService.state.value }
    }

    /**
     * Walks the legs in order, AmneziaWG then Reality then the CDN leg, by switching server offers
     * off one by one.
     */
    @Test fun connectFallsBackThroughLegsAndDisconnects() {
        val m = signedIn()
        on(m)
        // AmneziaWG answers, so the first leg wins.
        assertTrue(m.connectStatus!!.contains("AmneziaWG"))
        // Packets counted on the server show the handshake really reached it.
        assertTrue(TunnelController.active && server.udpPackets.get() > 0)
        assertEquals(1, server.vpnSessions.size)
        // The running service instance; null would mean no notification.
        val fgs = Services.get(TunnelForegroundService::class.java)!!
        // The notification text carries the leg's name, as the status passed to
        // TunnelForegroundService.start.
        assertTrue(shadowOf(fgs).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("AmneziaWG"))
        // Android 14+ takes only a type that the manifest declares, with its permission.
        assertEquals(ctx.packageManager.getServiceInfo(ComponentName(ctx, fgs.javaClass), 0).foregroundServiceType, fgs.foregroundServiceType)
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE in
            ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // off also waits until every trace of the tunnel is gone.
        off(m)

        // No AmneziaWG reply, so the connect falls back to Reality over sing-box.
        server.awgReplies = false
        on(m)
        assertTrue(m.connectStatus!!.contains("Reality"))
        assertTrue(SingBoxTunnelService.state.value)
        // A vless outbound in the sing-box config marks the Reality leg.
        assertTrue("vless" in outboundTypes())
        // Off, then on again at once: the new connection keeps the server session that it opened.
        m.toggleVpn()
        on(m)
        // One session: the old teardown did not close the new connection's session.
        assertEquals(1, server.vpnSessions.size)
        off(m)

        // No Reality offer either, so the CDN leg runs through Xray, with sing-box using a socks
        // outbound.
        server.offerReality = false
        on(m)
        assertTrue(m.connectStatus!!.contains("CDN"))
        assertTrue(XrayProcessManager.isRunning)
        assertTrue("socks" in outboundTypes())
        off(m)
        // off must stop the Xray process as well.
        assertFalse(XrayProcessManager.isRunning)

        // A tap while connecting cancels: nothing comes up later.
        m.toggleVpn()
        waitFor("AmneziaWG try") { m.connectStatus?.contains("AmneziaWG") == true }
        // Cancelling sets Off at once.
        m.cancelConnect()
        assertEquals(VpnState.Off, m.vpnState)
        // 8 s of looper time (80 steps) to let any late leg finish, which must not bring anything
        // up.
        idle(8_000)
        assertEquals(VpnState.Off, m.vpnState)
        assertFalse(core.isTunnelUp() || TunnelController.active)
        // The session opened for the cancelled connect is also closed.
        assertTrue(server.vpnSessions.isEmpty())

        // Cancelled while a sing-box leg still starts: the stop reaches it, and nothing comes up later.
        m.toggleVpn()
        waitFor("CDN try") { m.connectStatus?.contains("CDN") == true }
        m.cancelConnect()
        // 2 s is enough for the stop to reach a sing-box leg that was still starting.
        idle(2_000)
        assertFalse(core.isTunnelUp() || XrayProcessManager.isRunning)

        // A logout while connecting: the connect ends with the session.
        m.toggleVpn()
        waitFor("AmneziaWG try") { m.connectStatus?.contains("AmneziaWG") == true }
        // Logout during a connect must end it too.
        m.logout()
        waitFor("logged out") { m.authState == AuthState.Unauthenticated }
        // Another 8 s in which the connect must not come back up.
        idle(8_000)
        assertEquals(VpnState.Off, m.vpnState)
        assertFalse(core.isTunnelUp() || TunnelController.active)
    }

    @Test fun forceRealitySkipsAmneziaWg() {
        val m = signedIn(role = "admin")
        // Set on the model before connecting, and honored by the next connect.
        m.forceReality = true
        on(m)
        assertTrue(m.connectStatus!!.contains("Reality"))
        // Zero UDP packets: AmneziaWG was never tried.
        assertEquals(0, server.udpPackets.get())
    }

    @Test fun splitLocalSitesPersistsAndRoutesRuDirectOnBothSingBoxLegs() {
        // No AmneziaWG reply, so the tunnel comes up on a sing-box leg, where split routing is
        // set.
        server.awgReplies = false
        val m = signedIn()
        on(m)
        // With split off, the config has no direct ip_cidr rule.
        assertNull(directCidrs())
        // The setter both persists the choice and restarts the live connection.
        m.splitLocalSites = true
        assertTrue(SettingsStore(ctx).splitLocalSites)
        reconnected(m)
        assertTrue("vless" in outboundTypes())
        val ru = RuGeoIp.cidrs(ctx)
        assertTrue(ru.isNotEmpty())
        // The direct rule lists exactly the asset's networks, in the same order.
        assertEquals(ru, directCidrs())

        // No Reality offer, so the next connect lands on the CDN leg.
        server.offerReality = false
        off(m)
        on(m)
        assertTrue("socks" in outboundTypes())
        // The CDN leg carries the same direct rule.
        assertEquals(ru, directCidrs())
        m.splitLocalSites = false
        // Turning it off reconnects again, now without the rule.
        reconnected(m)
        assertTrue("socks" in outboundTypes())
        assertNull(directCidrs())
        assertFalse(SettingsStore(ctx).splitLocalSites)
    }

    @Test fun tunnelLostOutsideTheAppFlipsTheToggleOff() {
        server.awgReplies = false
        val m = signedIn()
        on(m) // Reality
        // Stops the sing-box service from outside the model, as the system would.
        Services.get(SingBoxTunnelService::class.java)!!.serviceStop()
        // The model must notice and flip the toggle off without being asked.
        waitFor("Off after sing-box stop") { m.vpnState == VpnState.Off }
        assertFalse(TunnelController.active)
        // The lost tunnel's server session is closed too.
        waitFor("session closed") { server.vpnSessions.isEmpty() }

        server.awgReplies = true
        on(m)
        assertTrue(m.connectStatus!!.contains("AmneziaWG"))
        (core.field("tunnels") as TunnelManager).state.value = Tunnel.State.DOWN // the backend reports DOWN
        waitFor("Off after AmneziaWG drop") { m.vpnState == VpnState.Off }
        assertFalse(TunnelController.active)
    }

    @Test fun foregroundResyncsRefreshesAndHealsBlackHoledTunnel() {
        // Connects through the first model; the tunnel outlives it.
        on(signedIn())
        // A recreated model seeds the toggle from the live tunnel; home data is not loaded yet.
        val m = model()
        assertEquals(VpnState.On, m.vpnState)
        // hasAccess stays false until onForeground loads home data.
        assertFalse(m.hasAccess)
        // Sessions and packets are snapshotted here so a heal would show as a change.
        val sessions = server.vpnSessions.keys.toSet()
        val packets = server.udpPackets.get()
        m.onForeground()
        waitFor("subscription refresh") { m.hasAccess }
        idle(1_000)
        assertEquals(VpnState.On, m.vpnState)
        // With a fresh handshake the foreground check leaves the tunnel alone: same sessions, no
        // new packets.
        assertEquals(sessions, server.vpnSessions.keys) // a live handshake is left alone
        assertEquals(packets, server.udpPackets.get())

        // The stand-in never re-handshakes: age its handshake past the black-hole limit.
        @Suppress("UNCHECKED_CAST")
        fun handshakes() = core.field("tunnels").field("backend").field("device").field("handshakes") as MutableMap<Any, Long>
        // Sets every handshake time to 4 minutes ago (240000 ms), locking the map as the other
        // reads here do.
        fun blackHole() = handshakes().let { hs -> synchronized(hs) { hs.replaceAll { _, _ -> System.currentTimeMillis() - 4 * 60_000L } } }
        blackHole()
        m.onForeground()
        // A heal shows as new UDP packets, an active record and a session set that differs from
        // before.
        waitFor("heal") {
            server.udpPackets.get() > packets && TunnelController.active &&
                server.vpnSessions.keys.let { it.isNotEmpty() && it != sessions }
        }
        assertEquals(VpnState.On, m.vpnState)
        assertTrue(TunnelController.status!!.contains("AmneziaWG"))
        // A time above zero means the device saw the new handshake.
        waitFor("the new handshake") { handshakes().let { hs -> synchronized(hs) { hs.values.any { it > 0 } } } }
        // 1 s (10 steps) for the heal's next poll to see the handshake and finish.
        idle(1_000) // the heal's next poll sees it and ends

        // A heal that brings no leg up marks the tunnel down, and its notification goes too.
        server.awgReplies = false
        server.offerReality = false
        server.offerVlessXhttp = false
        blackHole()
        m.onForeground()
        // A failed heal turns the toggle off, clears the record and takes the tunnel down.
        waitFor("failed heal") { m.vpnState == VpnState.Off && !TunnelController.active && !core.isTunnelUp() }
        // The foreground notification service must stop as well.
        waitFor("notification gone") { Services.get(TunnelForegroundService::class.java) == null }
    }

    @Test fun expiredAccessRefreshesThenRevokedSessionSignsOut() {
        // Access tokens live 2 s.
        server.accessTtlMillis = 2_000
        // Signed in without paying, so the payment below is the first.
        val m = signedIn(access = false)
        assertTrue(server.pay(runBlocking { core.createHandoff() }))
        // 2.1 s of real time, past the 2 s life.
        Thread.sleep(2_100) // the access token has expired
        m.onForeground()
        // Home loads through a refresh and shows the new subscription.
        waitFor("subscription through a refresh") { m.hasAccess }
        // A refresh keeps the user signed in.
        assertEquals(AuthState.Authenticated, m.authState)

        // Brings a tunnel up so the sign-out below must end it.
        on(m)
        server.revokeSessions("u@example.ru")
        // With sessions revoked, both the token and the refresh are refused.
        m.loadHome()
        waitFor("signed out") { m.authState == AuthState.Unauthenticated }
        // The exact text the model shows on a forced sign-out.
        assertEquals("Сессия истекла. Войдите снова.", m.errorMessage)
        assertFalse(core.isLoggedIn())
        // The tunnel ends with the session.
        waitFor("the tunnel to end") {
            !core.isTunnelUp() && !TunnelController.active && Services.get(TunnelForegroundService::class.java) == null
        }
    }

    @Test fun deviceKeyIsKeptEncryptedAndLegacyKeyMigrates() {
        val key = WgKeys(ctx).privateKeyBase64
        assertEquals(key, WgKeys(ctx).privateKeyBase64)
        val prefs = ctx.getSharedPreferences("quarono_wg", Context.MODE_PRIVATE)
        // The plain Base64 key appears in no stored value, so it is not kept in plain text.
        assertFalse(prefs.all.values.any { it.toString().contains(key) })

        val legacy = KeyPair().privateKey.toBase64()
        // Writes a plain key under private_key in place of whatever the store kept.
        prefs.edit().clear().putString("private_key", legacy).commit()
        // The store returns the plain key it finds there.
        assertEquals(legacy, WgKeys(ctx).privateKeyBase64)
        // After reading it, the plain entry is gone.
        assertFalse(prefs.contains("private_key"))
        // A third store, with the plain entry gone, still returns the same key.
        assertEquals(legacy, WgKeys(ctx).privateKeyBase64)
    }

    @Test fun biometricsNeedHardwareAndLogoutDropsSavedLogin() {
        val m = signedIn(access = false)
        val bio = ctx.getSharedPreferences("quarono_bio", Context.MODE_PRIVATE)
        // Writes a saved-login record straight into the quarono_bio preferences.
        bio.edit().putString("email", "u@example.ru").putString("pass_iv", "AAAA").putString("pass_enc", "AAAA").commit()
        val hw = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java))
        hw.setCanAuthenticate(true)
        // The record exists, so usability depends only on the hardware answer.
        assertTrue(m.canUseBiometrics)
        hw.setCanAuthenticate(false)
        assertFalse(m.canUseBiometrics)
        // Without hardware, saving a login is not offered either.
        assertFalse(m.canOfferBiometrics)

        m.logout()
        waitFor("logged out") { m.authState == AuthState.Unauthenticated }
        // Logout deletes every entry in the biometric preferences.
        assertTrue(bio.all.isEmpty())
        assertNull(m.savedEmail)
    }

    @Test fun paymentReturnBeforeAndAfterTheModelPollsUntilAccess() {
        val paid = Intent(Intent.ACTION_VIEW, Uri.parse("quarono://payment/return"))
        // Before: a saved session, the link arrives, then the model is made and comes to the foreground.
        server.addAccount("a@example.ru", "password1", "user")
        // Logs in through the core only, so the session exists before any model does.
        runBlocking { core.login("a@example.ru", "password1") }
        // The return link arrives while no model exists yet.
        DeepLink.handle(paid)
        // The model built afterwards must still pick up the pending return.
        val m = model()
        m.onForeground()
        waitFor("home") { m.countries.isNotEmpty() }
        // 1 s (10 steps) in which no access may appear before payment.
        idle(1_000)
        assertFalse(m.hasAccess)
        assertTrue(server.pay(runBlocking { core.createHandoff() }))
        // Only a poll started by the return can show this payment.
        waitFor("access after return") { m.hasAccess }

        // After: the model listens.
        m.logout()
        waitFor("logged out") { m.authState == AuthState.Unauthenticated }
        server.addAccount("b@example.ru", "password1", "user")
        m.login("b@example.ru", "password1")
        waitFor("home b") { m.countries.isNotEmpty() }
        // This time the model already exists and must pick up the link live.
        DeepLink.handle(paid)
        idle(1_000)
        assertFalse(m.hasAccess)
        assertTrue(server.pay(runBlocking { core.createHandoff() }))
        waitFor("access after return b") { m.hasAccess }
    }

    @Test fun failedConnectEndsOffWithMessageAndNoServerSession() {
        val m = signedIn()
        // The server has no US nodes and answers 409.
        m.selectedCountry = "US" // no nodes: 409
        m.toggleVpn()
        waitFor("error") { m.errorMessage != null }
        // The model turns the status code into this exact message.
        assertEquals("Сервер ответил ошибкой (409)", m.errorMessage)
        assertEquals(VpnState.Off, m.vpnState)

        // No leg is offered at all, so every attempt fails.
        server.offerAmneziaWg = false
        server.offerReality = false
        server.offerVlessXhttp = false
        m.selectedCountry = "DE"
        m.toggleVpn()
        waitFor("error") { m.errorMessage != null }
        // The message only starts with this phrase; the rest varies.
        assertTrue(m.errorMessage!!.startsWith("Не удалось подключиться"))
        assertEquals(VpnState.Off, m.vpnState)
        assertFalse(TunnelController.active)
        // The session opened for the failed connect is closed.
        waitFor("session closed") { server.vpnSessions.isEmpty() }
    }

    /* ---------------- helpers ---------------- */

    private fun model() = AppModel(ctx, scope)

    /** Logs in through the model; with [access], pays through a handoff and reloads home. */
    private fun signedIn(access: Boolean = true, role: String = "user"): AppModel {
        // Every helper account uses one fixed email and password; only the role varies.
        server.addAccount("u@example.ru", "password1", role)
        val m = model()
        m.login("u@example.ru", "password1")
        // Also passes on an error, so a failed login fails at once on the state check below.
        waitFor("home") { m.countries.isNotEmpty() || m.errorMessage != null }
        assertEquals(AuthState.Authenticated, m.authState)
        if (access) {
            assertTrue(server.pay(runBlocking { core.createHandoff() }))
            // Home is reloaded after paying so the model sees the subscription.
            m.loadHome()
            waitFor("access") { m.hasAccess }
        }
        return m
    }

    private fun on(m: AppModel) {
        m.toggleVpn()
        // Passes on any settled state, On or Off.
        waitFor("connect") { m.vpnState != VpnState.Connecting }
        // errorMessage is the assertion's message, so a failed connect shows the model's reason.
        assertEquals(m.errorMessage, VpnState.On, m.vpnState)
        // The notification shows; Services delivers stops before starts, so a later stop must not overtake it.
        waitFor("notification") { Services.get(TunnelForegroundService::class.java) != null }
    }

    private fun off(m: AppModel) {
        m.toggleVpn()
        // Off is set at once on the tap; the teardown finishes later.
        assertEquals(VpnState.Off, m.vpnState)
        // Waits for every trace: server session, core tunnel, process record and notification
        // service.
        waitFor("teardown") {
            server.vpnSessions.isEmpty() && !core.isTunnelUp() && !TunnelController.active &&
                Services.get(TunnelForegroundService::class.java) == null
        }
    }

    /** Waits for the reconnect a setting change starts: a new sing-box config and the toggle On again. */
    private fun reconnected(m: AppModel) {
        // The config string before the reconnect, compared by reference below.
        val old = Libbox.getLastConfig()
        // A new config object and a settled toggle mark a finished reconnect.
        waitFor("reconnect") { Libbox.getLastConfig() !== old && m.vpnState != VpnState.Connecting }
        assertEquals(m.errorMessage, VpnState.On, m.vpnState)
        // Runs the pending service start that updates the notification.
        Services.runPending() // the notification's update
    }

    /** Lets [ms] of main-looper time pass. */
    private fun idle(ms: Long) {
        var n = 0L
        // One step per 100 ms, so idle(8_000) runs 80 steps.
        waitFor("idle") { ++n > ms / 100 }
    }

    /**
     * Parses the last config that Libbox was given; the !! throws if none was.
     */
    private fun config() = JSONObject(Libbox.getLastConfig()!!)

    /**
     * The type field of each outbound, in config order.
     */
    private fun outboundTypes() = config().getJSONArray("outbounds").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getString("type") }
    }

    /** The ip_cidr list of the sing-box route rule that sends addresses direct, or null. */
    private fun directCidrs(): List<String>? {
        val rules = config().getJSONObject("route").getJSONArray("rules")
        for (i in 0 until rules.length()) {
            val r = rules.getJSONObject(i)
            // Rules without ip_cidr are skipped; the first rule with one is taken.
            val cidrs = r.optJSONArray("ip_cidr") ?: continue
            // That rule must send its networks direct.
            assertEquals("direct", r.getString("outbound"))
            return (0 until cidrs.length()).map { cidrs.getString(it) }
        }
        // null when no rule lists networks, as with split off.
        return null
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not on its superclasses;
     * the !! fails on a null value.
     */
    private fun Any.field(name: String): Any =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
}
