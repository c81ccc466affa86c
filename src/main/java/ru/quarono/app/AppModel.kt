package ru.quarono.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.quarono.app.auth.BiometricStore
import ru.quarono.app.net.ApiException
import ru.quarono.app.net.Country
import ru.quarono.app.net.Me
import ru.quarono.app.net.Subscription
import ru.quarono.app.settings.SettingsStore
import ru.quarono.app.vpn.TunnelController
import ru.quarono.app.vpn.TunnelForegroundService

/**
 * Compose-observable app state over the shared core ([QuaroNo]); every network call goes through the core.
 */
class AppModel(context: Context, private val scope: CoroutineScope) {

    /**
     * Only the application context is kept, so no Activity is held by this model.
     */
    private val appContext = context.applicationContext

    private val quaroNo = QuaroNo.get(context)
    private val bio = BiometricStore(context)
    private val settings = SettingsStore(context)

    /**
     * Writes recompose observing UI; callers outside this class can only read.
     */
    var authState by mutableStateOf<AuthState>(AuthState.Unauthenticated); private set
    var accountEmail by mutableStateOf<String?>(null); private set
    var codeRequested by mutableStateOf(false); private set

    var me by mutableStateOf<Me?>(null); private set
    var subscription by mutableStateOf<Subscription?>(null); private set

    var vpnState by mutableStateOf(VpnState.Off); private set
    var countries by mutableStateOf<List<Country>>(emptyList()); private set
    var selectedCountry by mutableStateOf<String?>(null)
    var isBusy by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    var connectStatus by mutableStateOf<String?>(null); private set
    var forceReality by mutableStateOf(false)

    private var _splitLocalSites by mutableStateOf(settings.splitLocalSites)

    /** Whether local sites are kept out of the tunnel. Persisted; a change reconnects a live tunnel. */
    var splitLocalSites: Boolean
        get() = _splitLocalSites
        set(enabled) {
            // An unchanged value neither persists nor reconnects.
            if (_splitLocalSites == enabled) return
            _splitLocalSites = enabled
            settings.splitLocalSites = enabled
            // Only a fully connected tunnel is reconnected; Off or Connecting just keeps the new
            // setting for the next connect.
            if (vpnState == VpnState.On) reconnectForSettingChange()
        }

    /** Download URL of a newer build reported by the server; null when none is known. Drives the update banner. */
    var updateUrl by mutableStateOf<String?>(null); private set
    /** Set once the user dismisses the update banner. */
    var updateDismissed by mutableStateOf(false); private set

    /** True when the account has no password yet, so setting one is offered. */
    val shouldOfferPassword: Boolean get() = me?.hasPassword == false

    /** Whether the signed-in account is an admin. */
    val isAdmin: Boolean get() = me?.isAdmin == true

    /** An active subscription allows connecting; without it the VPN toggle opens checkout. */
    val hasAccess: Boolean get() = subscription != null

    /** Whether this device can offer a saved-login setup after password login. */
    val canOfferBiometrics: Boolean get() = bio.isAvailable(appContext) && !bio.hasSavedPassword()

    /**
     * Quick-login needs both hardware support and a saved password.
     */
    val canUseBiometrics: Boolean get() = bio.isAvailable(appContext) && bio.hasSavedPassword()
    val savedEmail: String? get() = bio.savedEmail()

    // Set while a checkout return is expected, so the foreground refresh polls for the new subscription.
    private var awaitingPayment = false

    init {
        // A disconnect from outside the UI flips the toggle back off.
        TunnelController.onDisconnect = { if (vpnState == VpnState.On) toggleVpn() }
        // A payment-return deep link re-checks the subscription.
        DeepLink.onPaid = { onPaymentReturn() }
        // A payment return signalled before this model existed still arms the subscription poll.
        if (DeepLink.consumePending()) {
            awaitingPayment = true
        }
        // The tunnel can outlive the UI: seed the toggle from the controller rather than assuming Off.
        if (TunnelController.active) {
            vpnState = VpnState.On
            connectStatus = TunnelController.status
            TunnelController.countryCode?.let { selectedCountry = it }
        }

        checkAppVersion()
        // Restore a saved session and go to Home; the home data is loaded now only when no tunnel is up or remembered.
        if (quaroNo.isLoggedIn()) {
            authState = AuthState.Authenticated
            if (!quaroNo.isTunnelUp() && !TunnelController.active && TunnelController.countryCode == null) {
                loadHome()
            }
        }
    }

    /** Shows the update banner when the server's latest build code is above this build's [BuildConfig.VERSION_CODE]. */
    private fun checkAppVersion() {
        scope.launch {
            val info = runCatching { quaroNo.appVersion() }.getOrNull() ?: return@launch
            // Equal codes show no banner.
            if (BuildConfig.VERSION_CODE < info.latestCode) updateUrl = info.downloadUrl
        }
    }

    /** Dismiss the update banner. */
    fun dismissUpdate() { updateDismissed = true }

    /** Log in with email+password. Passing [activity] also saves the password for biometric quick-login,
     *  after success so a bad password never gets persisted. */
    fun login(email: String, password: String, activity: FragmentActivity? = null) {
        errorMessage = null
        isBusy = true
        scope.launch {
            try {
                quaroNo.login(email.trim(), password)
                accountEmail = email.trim()
                // canOfferBiometrics is false once a password is saved, so an existing saved login
                // is not written again here.
                if (activity != null && canOfferBiometrics) {
                    // A failed biometric save does not fail the login.
                    runCatching { bio.save(activity, email.trim(), password) }
                }
                authState = AuthState.Authenticated
                loadHome()
            } catch (e: Exception) {
                errorMessage = humanError(e)
            } finally {
                isBusy = false
            }
        }
    }

    /** Passwordless: send a one-time email code. */
    fun requestCode(email: String) {
        errorMessage = null
        isBusy = true
        scope.launch {
            try {
                quaroNo.requestCode(email.trim())
                codeRequested = true
            } catch (e: Exception) {
                errorMessage = humanError(e)
            } finally {
                isBusy = false
            }
        }
    }

    /** Passwordless: verify the emailed code → signed in. */
    fun verifyCode(email: String, code: String) {
        errorMessage = null
        isBusy = true
        scope.launch {
            try {
                quaroNo.verifyCode(email.trim(), code.trim())
                accountEmail = email.trim()
                codeRequested = false
                authState = AuthState.Authenticated
                loadHome()
            } catch (e: Exception) {
                errorMessage = humanError(e)
            } finally {
                isBusy = false
            }
        }
    }

    /** Biometric quick-login: prompt, retrieve the saved password, re-login. */
    fun loginWithBiometrics(activity: FragmentActivity) {
        errorMessage = null
        // Returns before isBusy is set, so there is nothing to reset.
        val email = bio.savedEmail() ?: return
        isBusy = true
        scope.launch {
            try {
                // Returning from launch still runs finally, so isBusy is cleared.
                val password = bio.load(activity) ?: return@launch // cancelled / unavailable
                quaroNo.login(email, password)
                accountEmail = email
                authState = AuthState.Authenticated
                loadHome()
            } catch (e: Exception) {
                errorMessage = humanError(e)
            } finally {
                isBusy = false
            }
        }
    }

    /** Sets a password for the account, then saves it for biometric quick-login when [activity] is given and
     *  biometrics are available. */
    fun setPassword(password: String, activity: FragmentActivity?, onDone: () -> Unit) {
        errorMessage = null
        isBusy = true
        scope.launch {
            try {
                quaroNo.setPassword(password)
                val email = accountEmail
                // Unlike login, this does not check hasSavedPassword, so a save is attempted even
                // when one already exists.
                if (activity != null && email != null && bio.isAvailable(appContext)) {
                    runCatching { bio.save(activity, email, password) }
                }
                // A failed refresh leaves me null, which also makes shouldOfferPassword false.
                me = runCatching { quaroNo.me() }.getOrNull() // hasPassword → true, offer not shown again
                onDone()
            } catch (e: Exception) {
                errorMessage = humanError(e)
            } finally {
                isBusy = false
            }
        }
    }

    /** Clears the current error. */
    fun clearError() { errorMessage = null }

    fun logout() {
        scope.launch {
            // A failed server logout is ignored so the local sign-out always happens.
            runCatching { quaroNo.logout() }
            // Drop the saved login so biometric quick-login can't restore the ended session.
            bio.clear()
            resetToLogin()
        }
    }

    /** Drop to the login screen after the session was revoked (401), with a notice; a live tunnel ends with it. */
    private fun signOutLocally() {
        resetToLogin()
        errorMessage = "Сессия истекла. Войдите снова."
        // The toggle is already Off, so the record's drop does not toggle again.
        TunnelController.markDown()
        TunnelForegroundService.stop(appContext)
        scope.launch { withContext(NonCancellable) { quaroNo.disconnect() } }
    }

    /** Resets all account/session state to the signed-out values. Does NOT clear the saved biometric login. */
    private fun resetToLogin() {
        // A connect under way ends through its own cancellation teardown.
        connectJob?.cancel()
        authState = AuthState.Unauthenticated
        accountEmail = null
        codeRequested = false
        me = null
        subscription = null
        countries = emptyList()
        selectedCountry = null
        vpnState = VpnState.Off
        connectStatus = null
    }

    // --- external links / hosted checkout -------------------------------

    fun openSite() = openUrl("https://service-site.example")
    fun openPrivacy() = openUrl("https://service-site.example/privacy")
    fun openOffer() = openUrl("https://service-site.example/offer")
    /** Account deletion page, opened in the browser. */
    fun openDeleteAccount() = openUrl("https://service-site.example/delete-account")

    /** Hosted checkout: mints a one-time handoff code and opens the site with it in the browser. Also arms the
     *  subscription poll for the return. */
    fun openCheckout() {
        awaitingPayment = true
        scope.launch {
            // The handoff code goes in the ott query parameter of the site URL.
            val url = runCatching { quaroNo.createHandoff() }
                .map { "https://service-site.example?ott=$it" }
                // Handoff failed → fall back to the plain site.
                .getOrDefault("https://service-site.example")
            openUrl(url)
        }
    }

    /** Opens the update download in the browser. */
    fun openUpdate() = updateUrl?.let { openUrl(it) }

    private fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            appContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No browser installed: show a visible hint instead of doing nothing.
            errorMessage = "На этом устройстве нет браузера. Откройте service-site.example на телефоне или компьютере и войдите с той же почтой."
        }
    }

    // --- data loading ---------------------------------------------------

    fun loadHome() {
        if (!quaroNo.isLoggedIn()) return
        scope.launch {
            try {
                me = quaroNo.me()
                // Sync the account email from the server.
                me?.email?.let { accountEmail = it }
                subscription = quaroNo.subscription()
                countries = quaroNo.countries()
                // A user's earlier choice is kept; otherwise the recommended country wins, then
                // the first available one, and it stays null when neither exists.
                if (selectedCountry == null) {
                    selectedCountry = countries.firstOrNull { it.recommended }?.code
                        ?: countries.firstOrNull { it.available }?.code
                }
            } catch (e: Exception) {
                // A revoked session drops to login; other failures are shown.
                if (isSessionLost(e)) signOutLocally() else errorMessage = humanError(e)
            }
        }
    }

    /** True when the server no longer recognises our session (HTTP 401). */
    private fun isSessionLost(e: Exception): Boolean = e is ApiException && e.status == 401

    /** Cancels an in-flight connect and shows the toggle as Off. */
    fun cancelConnect() {
        // Cancelling makes runConnect's cancellation branch disconnect the core and mark the
        // tunnel down.
        connectJob?.cancel()
        // The toggle resets at once, without waiting for the cancelled job to finish.
        if (vpnState != VpnState.Off) {
            vpnState = VpnState.Off
            connectStatus = null
        }
    }

    private var subRefreshJob: Job? = null

    private var isHealing by mutableStateOf(false)

    /** App came to the foreground: watch network changes, re-sync the tunnel state and refresh the subscription. */
    fun onForeground() {
        registerNetworkCallback()
        reconcileAndHeal()
        refreshSubscriptionOnForeground()
    }

    /** App went to the background: stop watching network changes and any subscription poll. */
    fun onBackground() {
        unregisterNetworkCallback()
        subRefreshJob?.cancel()
    }

    /** Returned from checkout: poll the subscription until it shows access. */
    fun onPaymentReturn() {
        awaitingPayment = true
        refreshSubscriptionOnForeground()
    }

    /** Re-fetch the subscription quietly — no busy flag, failures ignored. */
    private suspend fun refreshSubscriptionQuietly() {
        // On failure the previous subscription value stays as it was.
        if (quaroNo.isLoggedIn()) runCatching { subscription = quaroNo.subscription() }
    }

    private fun refreshSubscriptionOnForeground() {
        if (authState != AuthState.Authenticated) return
        // Only one subscription refresh runs at a time; a new foreground or payment return
        // restarts it.
        subRefreshJob?.cancel()
        subRefreshJob = scope.launch {
            refreshSubscriptionQuietly()
            if (hasAccess) {
                awaitingPayment = false
                return@launch
            }
            if (!awaitingPayment) return@launch
            // While a payment is awaited, poll a few times before giving up.
            repeat(10) {
                delay(3000L)
                refreshSubscriptionQuietly()
                if (hasAccess) return@launch
            }
            awaitingPayment = false
        }
    }

    /** Re-syncs the VPN toggle with the tunnel and lets the core heal a black-holed tunnel. When no tunnel is up
     *  or remembered, only the home data is refreshed. */
    fun reconcileAndHeal() {
        if (authState != AuthState.Authenticated) return
        if (!quaroNo.isTunnelUp() && !TunnelController.active && TunnelController.countryCode == null) {
            refreshHomeQuietly()
            return
        }
        // Skips a heal while another heal, a login or a connect is in flight, so repeated network
        // callbacks don't overlap.
        if (isHealing || isBusy || connectJob?.isActive == true) return
        // Set before the launch, so a second call that comes before the coroutine runs is skipped too.
        isHealing = true
        scope.launch {
            // Show a live tunnel as On before the heal call.
            if (quaroNo.isTunnelUp() || TunnelController.active) {
                vpnState = VpnState.On
                connectStatus = TunnelController.status
                TunnelController.countryCode?.let { if (selectedCountry == null) selectedCountry = it }
            }
            try {
                quaroNo.healIfBlackHoled("app-foreground")
            } catch (e: Exception) {
                // A failed heal is not fatal; the state is re-synced below either way.
            } finally {
                // The final state follows TunnelController.active alone, whatever the heal call
                // did.
                if (TunnelController.active) {
                    vpnState = VpnState.On
                    connectStatus = TunnelController.status
                    TunnelController.countryCode?.let { selectedCountry = it }
                } else {
                    vpnState = VpnState.Off
                    connectStatus = null
                    TunnelForegroundService.stop(appContext)
                }
                isHealing = false
                refreshHomeQuietly()
            }
        }
    }

    /** Silently refreshes the home data (me/subscription/countries); drops to login if the session was revoked.
     *  No busy flag and no error shown otherwise. */
    private fun refreshHomeQuietly() {
        if (!quaroNo.isLoggedIn()) return
        scope.launch {
            try {
                me = quaroNo.me()
                me?.email?.let { accountEmail = it }
                subscription = quaroNo.subscription()
                countries = quaroNo.countries()
                if (selectedCountry == null) {
                    selectedCountry = countries.firstOrNull { it.recommended }?.code
                        ?: countries.firstOrNull { it.available }?.code
                }
            } catch (e: Exception) {
                // Errors other than a lost session are dropped without a message.
                if (isSessionLost(e)) signOutLocally()
            }
        }
    }

    // --- network changes ------------------------------------------------
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /** Re-checks the tunnel whenever a network with internet becomes available. */
    private fun registerNetworkCallback() {
        // Repeated foregrounds register only one callback.
        if (netCallback != null) return
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                reconcileAndHeal()
            }
        }
        val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        runCatching { cm.registerNetworkCallback(req, cb) } // a failed registration only loses the re-check
        // Stored even when registration failed, so unregistering later is attempted and its
        // failure swallowed.
        netCallback = cb
    }

    private fun unregisterNetworkCallback() {
        val cm = appContext.getSystemService(ConnectivityManager::class.java)
        netCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        netCallback = null
    }

    // --- VPN ------------------------------------------------------------

    private var connectJob: Job? = null

    /** Flip the VPN. Turning it on without access opens checkout instead; a cancelled connect is reset to Off
     *  in [runConnect]. */
    fun toggleVpn() {
        // Taps are ignored while a login or connect is busy or a heal runs.
        if (isBusy || isHealing) return
        if (vpnState == VpnState.Off && !hasAccess) {
            openCheckout()
            return
        }
        errorMessage = null
        if (vpnState == VpnState.On) {
            // The toggle goes Off before the tunnel is stopped, so TunnelController.onDisconnect
            // (which only acts when On) cannot call toggleVpn again during this teardown.
            vpnState = VpnState.Off
            connectStatus = null
            TunnelController.markDown()
            TunnelForegroundService.stop(appContext)
            // Tear the core down off the UI path, shielded from cancellation.
            scope.launch {
                // NonCancellable lets the disconnect finish even if the scope is cancelled right
                // after the toggle.
                withContext(NonCancellable) { quaroNo.disconnect() }
            }
        } else {
            // The job is kept so cancelConnect and a settings reconnect can cancel it.
            connectJob = scope.launch { runConnect("Настраиваем сигнал…") }
        }
    }

    /**
     * The connect flow shared by [toggleVpn] and the settings-triggered reconnect; the UI state and the foreground
     * service follow the outcome.
     */
    private suspend fun runConnect(initialStatus: String) {
        vpnState = VpnState.Connecting
        connectStatus = initialStatus
        // CancellationException is caught before Exception because it is itself an Exception
        // subclass. Swapped, a cancelled connect would land in the generic branch and show an
        // error instead of propagating.
        try {
            val r = quaroNo.connect(selectedCountry, forceReality) { connectStatus = it }
            // The returned country replaces the requested one, which may have been null.
            selectedCountry = r.countryCode
            connectStatus = r.status
            vpnState = VpnState.On
            // Recording the tunnel in TunnelController lets a recreated model seed its toggle from
            // it.
            TunnelController.markUp(r.status, r.countryCode)
            TunnelForegroundService.start(appContext, r.status) // ongoing "connected" notification
        } catch (e: CancellationException) {
            // Cancelled: tear the core down, reset to Off and let the cancellation propagate.
            withContext(NonCancellable) { quaroNo.disconnect() }
            vpnState = VpnState.Off
            connectStatus = null
            TunnelController.markDown()
            TunnelForegroundService.stop(appContext)
            throw e
        } catch (e: Exception) {
            vpnState = VpnState.Off
            connectStatus = null
            TunnelController.markDown()
            TunnelForegroundService.stop(appContext)
            // Returning here keeps the session notice from being overwritten by the generic error
            // text.
            if (isSessionLost(e)) { signOutLocally(); return }
            errorMessage = humanError(e)
        }
    }

    /** Applies a settings change to the live tunnel by disconnecting and running the connect flow again. */
    private fun reconnectForSettingChange() {
        if (isBusy || isHealing) return
        // Cancel the in-flight connect first, then disconnect and reconnect sequentially inside the new job.
        connectJob?.cancel()
        connectJob = scope.launch {
            // The teardown runs in NonCancellable, so cancelling this job during the disconnect
            // still lets it finish; only runConnect afterwards can be cancelled.
            withContext(NonCancellable) {
                quaroNo.disconnect()
            }
            runConnect("Обновляем маршрут…")
        }
    }

    private fun humanError(e: Exception): String = when (e) {
        is ApiException -> when (e.status) {
            // On the signed-in paths (loadHome, runConnect), a 401 is routed to signOutLocally
            // before reaching here, so this text mostly covers the login calls.
            401 -> "Неверная почта или пароль"
            // 429 is the server's rate limit on attempts.
            429 -> "Слишком много попыток. Подождите немного."
            else -> "Сервер ответил ошибкой (${e.status})"
        }
        else -> e.message ?: "Что-то пошло не так"
    }
}
