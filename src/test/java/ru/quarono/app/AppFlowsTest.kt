/*
 * Drives user flows end to end through the real MainActivity under Robolectric. Nodes are found
 * through Compose semantics by their Russian text, and the ApiServer held by TestEnv plays the
 * backend. setUp resets TestEnv, hands it this test's compose rule and switches biometric hardware
 * off, and tearDown resets TestEnv again. The helpers build on one another: signIn registers an
 * account, can pay for it through a separate ApiClient session, launches the activity and submits
 * the password form until home shows "Меню". Time passes only inside waitFor, one 100 ms looper
 * step per check, so pump and gone depend on it. Opened web pages are observed as started
 * ACTION_VIEW intents, and the class config fixes a 360×760 dp screen with native graphics.
 */
package ru.quarono.app

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.CancellationSignal
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Filter
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import ru.quarono.app.TestEnv.shows
import ru.quarono.app.TestEnv.waitFor
import ru.quarono.app.TestEnv.waitForText
import ru.quarono.app.auth.BiometricStore
import ru.quarono.app.net.ApiClient
import ru.quarono.app.settings.SettingsStore
import ru.quarono.app.settings.VpnDisclosureStore
import ru.quarono.app.vpn.TunnelController
import ru.quarono.app.vpn.TunnelForegroundService
import stubs.Services
import stubs.ShadowVpnServiceBuilder

/** The jobs that run through a screen, driven through the real MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFlowsTest {
    /**
     * An empty rule starts no activity: each test launches MainActivity itself through
     * ActivityScenario, and the rule queries whatever compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every access reads the server TestEnv holds at that moment rather than one
     * captured when the test object was built.
     */
    private val server get() = TestEnv.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * TestEnv is reset first and then given the rule, so the shared shows and waitFor helpers
     * query this test's tree.
     */
    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.compose = compose
        // No biometric hardware: its prompt (offered after a password login) is job 6's, not answered here.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }
    /**
     * Undoes TestEnv.setUp after every test, pass or fail.
     */
    @After fun tearDown() { TestEnv.tearDown() }

    /* ---- helpers ---- */

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * onNodeWithText needs exactly one match. That is why test 10 waits until a single "Включить"
     * exists and test 15 narrows the dialog button by its ancestor.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The index counts text-editable nodes in tree order: on the password form 0 is the email and
     * 1 the password, on the code form 1 is the code, and on password setup 0 and 1 are the new
     * password and its repeat. Replacement overwrites the whole field, so retyping after an error
     * needs no clearing.
     */
    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
    /**
     * Passes once no node shows the text, checked once per looper step.
     */
    private fun gone(text: String) = waitFor("\"$text\" gone") { !compose.shows(text) }

    /** Switches the login screen to its password form. */
    private fun passwordForm() { compose.waitForText("Войти по паролю"); click("Войти по паролю") }

    /**
     * Fills both fields in one go and submits, so a second call with other values simply
     * overwrites the first.
     */
    private fun submitPassword(email: String, password: String) { type(0, email); type(1, password); click("Войти") }

    /** A new account ([paid]: with a subscription), logged in through the password form; waits for home. */
    private fun signIn(email: String = "user@example.com", password: String = "secret-pass", paid: Boolean = false): ActivityScenario<MainActivity> {
        // The account exists on the server before the activity launches, so the login succeeds on
        // the first submit.
        server.addAccount(email, password, "user")
        // Payment happens before launch, so the first home load already sees the subscription.
        if (paid) paySubscription(email, password)
        // Returns the scenario so a test can close it, relaunch, or move it through lifecycle
        // states.
        return launch().also { passwordForm(); submitPassword(email, password); compose.waitForText("Меню") }
    }

    /** Runs the looper [steps] times (100 ms of its clock each). */
    private fun pump(steps: Int) { var n = 0; waitFor { ++n > steps } }

    /** Asks for a code on the login screen and enters the one the server mailed. */
    private fun codeLogin(email: String) {
        // Waits for the code form to be ready before typing, since field index 0 must already be
        // the email.
        compose.waitForText("Получить код")
        type(0, email); click("Получить код")
        compose.waitForText("Подтвердить код")
        // getValue throws if the server mailed no code to that address, so a missing mail fails
        // the test here rather than with a wrong code.
        type(1, server.lastCode.getValue(email)); click("Подтвердить код")
    }

    /** Opens the drawer and checks the account's email in it. */
    private fun drawerShows(email: String) { compose.onNodeWithContentDescription("Меню").performClick(); compose.waitForText(email) }

    /** The next browser page the app opened whose URL starts with [prefix]. */
    private fun browserOpened(prefix: String): Uri {
        // Set inside the predicate and read after waitFor, so it must live outside the lambda.
        var uri: Uri? = null
        waitFor("browser at $prefix") {
            // nextStartedActivity removes each intent it returns, so non-browser launches and URLs
            // with other prefixes are consumed while scanning and never seen again.
            val i = shadowOf(app).nextStartedActivity
            // Only ACTION_VIEW intents are checked; their dataString is dereferenced without a
            // null check.
            if (i?.action == Intent.ACTION_VIEW && i.dataString!!.startsWith(prefix)) uri = i.data
            uri != null
        }
        return uri!!
    }

    /** What the site's checkout does for the account, through a session of its own. */
    private fun paySubscription(email: String, password: String) = runBlocking {
        // A fresh client with its own login, so the app's stored session and tokens stay untouched
        // by the purchase.
        val api = ApiClient()
        // The handoff token from that session is what server.pay marks as paid, and a false return
        // fails the test.
        assertTrue(server.pay(api.createHandoff(api.login(email, password).accessToken)))
    }

    /**
     * Dropping to CREATED runs onPause and onStop, and returning to RESUMED runs onStart and
     * onResume; the tests use this to make the app reload its data as on coming back to the
     * foreground.
     */
    private fun ActivityScenario<MainActivity>.toForeground() { moveToState(Lifecycle.State.CREATED); moveToState(Lifecycle.State.RESUMED) }

    /* ---- 1 launch ---- */

    @Test fun launchShowsLoginWithoutSession() {
        // With no saved session, the first screen is login, identified by its code-login hint.
        launch()
        compose.waitForText("пришлём код на почту")
    }

    @Test fun launchRestoresSavedSession() {
        // Closing destroys the activity but keeps the stored session, which the next launch must
        // pick up without any login.
        signIn().close()
        launch()
        compose.waitForText("Меню")
        // Checked only after home appeared, so the login hint cannot still be on its way in.
        assertFalse(compose.shows("пришлём код на почту"))
        // The drawer's email proves the restored session belongs to the right account.
        drawerShows("user@example.com")
    }

    /* ---- 2 update notice ---- */

    @Test fun updateBannerOpensDownloadAndHides() {
        // Above the build's own code (15, per test 7), so home shows the update banner.
        server.latestCode = 16
        signIn()
        compose.waitForText("Вышло обновление")
        click("Обновить")
        // The opened URL must equal downloadUrl exactly, not merely start with it.
        assertEquals(server.downloadUrl, browserOpened(server.downloadUrl).toString())
        // The banner's close button; it must hide the banner without another launch.
        click("✕")
        gone("Вышло обновление")
    }

    /* ---- 3 password login ---- */

    @Test fun passwordLoginWrongThenRateLimitedThenRight() {
        // The account exists but the app is not yet launched, so the first attempt goes through
        // the fresh login screen.
        server.addAccount("pw@example.com", "right-pass", "user")
        // With a limit of one, the single wrong attempt is enough to make the server refuse even
        // the correct password next.
        server.maxFailedLogins = 1
        launch()
        passwordForm()
        submitPassword("pw@example.com", "wrong-pass")
        compose.waitForText("Неверная почта или пароль")
        submitPassword("pw@example.com", "right-pass")
        // The right password is refused here, so the app must show the rate-limit message rather
        // than log in.
        compose.waitForText("Слишком много попыток")
        // A zero window means earlier failures no longer count, so the same credentials now pass.
        server.failWindowMillis = 0 // the window has passed
        submitPassword("pw@example.com", "right-pass")
        compose.waitForText("Меню")
        drawerShows("pw@example.com")
    }

    /* ---- 4 code login / sign-up ---- */

    @Test fun codeLoginRegistersNewEmailAndRejectsWrongCode() {
        // No account exists for the address: requesting a code registers it.
        launch()
        compose.waitForText("Получить код")
        type(0, "new@example.com"); click("Получить код")
        compose.waitForText("Подтвердить код")
        val code = server.lastCode.getValue("new@example.com")
        // Any six digits other than the mailed code; if the mailed code happens to be 000000,
        // 111111 is used instead.
        type(1, if (code == "000000") "111111" else "000000"); click("Подтвердить код")
        compose.waitForText("Неверная почта или пароль")
        // The code field is overwritten with the real code, and the login must now go through.
        type(1, code); click("Подтвердить код")
        // A new account has no password: the offer comes first; skipping it goes home.
        compose.waitForText("Задать пароль")
        // Skipping leaves the account with code login only and goes straight home.
        click("Пропустить — оставить вход кодом")
        compose.waitForText("Меню")
        drawerShows("new@example.com")
    }

    /* ---- 5 password setup ---- */

    @Test fun passwordSetupAfterCodeLoginHintsAndSaves() {
        // Code login leaves a new account without a password, so the setup offer appears first.
        launch()
        codeLogin("setup@example.com")
        compose.waitForText("Задать пароль")
        // "short" has 5 characters, below the 8 the hint asks for, so Save stays disabled.
        type(0, "short")
        compose.onNodeWithText("Минимум 8 символов").assertExists()
        // Matched by substring because the button's label carries more text than "Сохранить".
        compose.onNodeWithText("Сохранить", substring = true).assertIsNotEnabled()
        // Both values are long enough but differ, so the mismatch hint replaces the length hint
        // and Save stays disabled.
        type(0, "long-pass-1"); type(1, "long-pass-2")
        compose.onNodeWithText("Пароли не совпадают").assertExists()
        compose.onNodeWithText("Сохранить", substring = true).assertIsNotEnabled()
        type(1, "long-pass-1")
        // With matching values of 11 characters, the button enables and saving goes home.
        compose.onNodeWithText("Сохранить", substring = true).assertIsEnabled().performClick()
        compose.waitForText("Меню")
        // The offer is gone: the drawer offers a change now, and the password works against the server.
        compose.onNodeWithContentDescription("Меню").performClick()
        // The drawer offers "Сменить пароль" only once a password exists.
        compose.waitForText("Сменить пароль")
        // Proves the password was saved on the server: login throws inside runBlocking, failing
        // the test, if it is not.
        runBlocking { ApiClient().login("setup@example.com", "long-pass-1") }
    }

    /* ---- 6 biometric quick login ---- */

    /** Answers the biometric prompt titled [title] with a successful touch. */
    private fun touchSensor(title: String) {
        // Waits until the prompt with this exact title is the current one, so the success goes to
        // the right prompt and not an earlier one.
        waitFor("prompt \"$title\"") { ShadowBiometricPrompt.getCurrentPrompt()?.title == title }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /** ShadowBiometricPrompt answers without the CryptoObject; this one hands back the one it was given. */
    @Implements(BiometricPrompt::class, minSdk = 28)
    class CryptoPrompt : ShadowBiometricPrompt() {
        /**
         * Order AFTER runs this shadow method after the framework's own authenticate, so the real
         * call path still runs and only the callback is swapped.
         */
        @Filter(order = Filter.Order.AFTER)
        override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
            super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
                // Builds a new result through the result class's constructor, passing the original
                // CryptoObject and the int 2, so the app's callback gets back the crypto object it
                // passed in.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback.onAuthenticationSucceeded(
                    ReflectionHelpers.callConstructor(result.javaClass, from(BiometricPrompt.CryptoObject::class.java, crypto), from(Int::class.javaPrimitiveType, 2)))
                // Errors pass through unchanged, so cancellations and failures reach the app as
                // the framework shadow reports them.
                override fun onAuthenticationError(code: Int, text: CharSequence) = callback.onAuthenticationError(code, text)
            })
    }

    /**
     * Adds CryptoPrompt for this test only, on top of the class-level shadows.
     */
    @Config(shadows = [CryptoPrompt::class])
    @Test fun biometricLoginUnlocksSavedPasswordUntilLogout() {
        // Overrides setUp's switch, so after a password login the app offers to save it behind the
        // fingerprint.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        server.addAccount("bio@example.com", "bio-pass-1", "user")
        val scenario = launch()
        passwordForm()
        submitPassword("bio@example.com", "bio-pass-1")
        // Touching the sensor on the offer's prompt saves the password encrypted, which the store
        // check below confirms.
        touchSensor("Сохранить вход по отпечатку")
        compose.waitForText("Меню")
        assertTrue(BiometricStore(app).hasSavedPassword())
        // The session ends without a logout: the saved login stays and is offered at once.
        server.revokeSessions("bio@example.com")
        // Coming back to the foreground makes the app find the revoked session and offer the saved
        // login at once.
        scenario.toForeground()
        compose.waitForText("С возвращением")
        compose.waitForText("bio@example.com")
        // The second prompt unlocks the saved password and logs in with it.
        touchSensor("Вход по отпечатку")
        // Home without a subscription, which shows the login worked.
        compose.waitForText("Оформить подписку")
        drawerShows("bio@example.com")
        // An explicit logout, unlike the revoke above, must also delete the saved biometric login.
        click("Выйти")
        compose.waitForText("пришлём код на почту")
        assertFalse(BiometricStore(app).hasSavedPassword())
    }

    /* ---- 7 home data ---- */

    @Test fun homeShowsAccountSubscriptionAndCountries() {
        val scenario = signIn("home@example.com", "home-pass")
        // Waits for the country list, marked by the recommendation badge, before checking
        // selections.
        compose.waitForText("★ рекомендуем")
        // DE is selected by default, NL is listed but not selected, and US carries an
        // unavailability note.
        compose.onNode(hasText("DE") and isSelected()).assertExists()
        compose.onNode(hasText("NL") and isNotSelected()).assertExists()
        compose.onNode(hasText("US") and hasText("недоступна", substring = true)).assertExists()
        compose.onNodeWithText("Оформить подписку").assertExists()
        // Checked right after home loaded, when the banner would already show.
        assertFalse(compose.shows("Вышло обновление")) // latestCode 15 is this build
        // Paid while the app is open: only a reload can show it.
        paySubscription("home@example.com", "home-pass")
        // The resume reload must replace the buy button with the expiry line.
        scenario.toForeground()
        compose.waitForText("Действует до")
        gone("Оформить подписку")
        drawerShows("home@example.com")
    }

    /* ---- 8 checkout and payment return ---- */

    @Test fun checkoutOpensSiteWithOttAndPaymentReturnPollsUntilAccess() {
        val scenario = signIn()
        compose.waitForText("Оформить подписку")
        // Without access, the dial opens checkout instead of connecting.
        click("Включить") // the dial without access opens checkout
        // The one-time token the app put into the site URL; paying with it later acts like the
        // site's checkout finishing.
        val ott = browserOpened("https://service-site.example?ott=").getQueryParameter("ott")!!
        // Back from the site before the payment has gone through: the app keeps polling.
        scenario.onActivity {
            // Delivers the return deep link to the running activity, as the browser would on
            // coming back.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("quarono://payment/return")))
        }
        // 40 steps of 100 ms, giving 4 s of looper time for the first check and one poll to run,
        // both without access.
        pump(40) // 4 s of looper time: the first check and a poll, both without access
        assertFalse(compose.shows("Действует до"))
        // Payment lands after the return, so only a later poll can show access.
        assertTrue(server.pay(ott))
        compose.waitForText("Действует до")
    }

    /* ---- 9 connect and disconnect ---- */

    @Test fun dialConnectsAfterDisclosureAndConsentAndTurnsOff() {
        // A paying account: with access the dial connects instead of opening checkout.
        val scenario = signIn("vpn@example.com", "vpn-pass-1", paid = true)
        compose.waitForText("Действует до")
        compose.waitForText("Включить") // "Нет стран" until the countries are in
        // A non-null prepare result makes VpnService.prepare return this consent intent, so the
        // app must ask the system for consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        click("Включить")
        // The app's own disclosure comes before the system consent.
        compose.waitForText("Как работает VPN")
        click("Принять")
        scenario.onActivity {
            // The consent request must have been started for a result with that action.
            val consent = shadowOf(it).nextStartedActivityForResult
            assertEquals("android.net.vpn.CONSENT", consent.intent.action)
            // Set before the result is delivered, so the app's next prepare check finds consent
            // already granted.
            ShadowVpnService.setPrepareResult(null) // granted: the system asks no more
            // RESULT_OK answers the consent request and lets the connect go on.
            shadowOf(it).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        // AmneziaWG answers here, so the first leg connects.
        compose.waitForText("Подключено · AmneziaWG")
        compose.waitForText("Отключить")
        click("Отключить")
        compose.waitForText("Включить")
        assertFalse(compose.shows("Подключено"))
        // Disconnect also closes the session on the server, which may take some looper steps.
        waitFor("the server session to end") { server.vpnSessions.isEmpty() }
        // Accepted once: the next connect goes straight through.
        click("Включить")
        compose.waitForText("Отключить")
        assertFalse(compose.shows("Как работает VPN"))
        // Logging out while connected ends the tunnel with the session.
        drawerShows("vpn@example.com")
        // Logging out while the tunnel is up.
        click("Выйти")
        compose.waitForText("пришлём код на почту")
        // All four must hold together: the core sees no tunnel, the process record is down, the
        // server has no session, and the notification service has stopped.
        waitFor("the tunnel to end") {
            !QuaroNo.get(app).isTunnelUp() && !TunnelController.active && server.vpnSessions.isEmpty() &&
                Services.get(TunnelForegroundService::class.java) == null
        }
    }

    /* ---- 13 foreground and heal ---- */

    @Test fun foregroundWhileConnectingLetsTheConnectFallBack() {
        // Disclosure and consent are settled beforehand, so the dial connects on the first tap.
        VpnDisclosureStore(app).accept()
        ShadowVpnService.setPrepareResult(null) // consent given earlier
        // The AmneziaWG handshake gets no reply, so that leg stays in progress and then falls
        // back.
        server.awgReplies = false
        val scenario = signIn(paid = true)
        compose.waitForText("Действует до")
        compose.waitForText("Включить")
        click("Включить")
        compose.waitForText("Подключаемся через AmneziaWG")
        // Going to the foreground mid-connect must not start a second attempt next to the running
        // one.
        scenario.toForeground()
        // The connect falls back to Reality on its own.
        compose.waitForText("Подключено · Reality")
        assertTrue(TunnelController.active)
        // One server session: the foreground did not open another.
        assertEquals(1, server.vpnSessions.size)
        // Only the connect's one UDP packet reached the server; a second AmneziaWG try would have
        // added more.
        assertEquals(1, server.udpPackets.get()) // no heal tried AmneziaWG beside the connect
    }

    /* ---- 10 force Reality ---- */

    @Test fun adminForcesRealityFromTheDrawer() {
        // Only the admin role sees Force Reality in the drawer.
        server.addAccount("admin@example.com", "admin-pass", "admin")
        paySubscription("admin@example.com", "admin-pass")
        VpnDisclosureStore(app).accept()
        ShadowVpnService.setPrepareResult(null) // consent given earlier
        val scenario = launch()
        passwordForm()
        submitPassword("admin@example.com", "admin-pass")
        // Waiting for access first matters: before it, the dial would open checkout.
        compose.waitForText("Действует до") // with access the dial connects; before it, it opens checkout
        drawerShows("admin@example.com")
        // The switch is found as the toggleable sibling of its label, must start off, and is
        // turned on.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Force Reality"))).assertIsOff().performClick()
        compose.waitForText("Следующее подключение поднимет Reality.")
        // Back closes the drawer.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        gone("Force Reality")
        // Waits until exactly one "Включить" node exists, since click needs a unique match.
        waitFor("the dial") { compose.onAllNodesWithText("Включить").fetchSemanticsNodes().size == 1 }
        click("Включить")
        compose.waitForText("Подключено · Reality")
        // Zero UDP packets: the connect skipped AmneziaWG altogether.
        assertEquals(0, server.udpPackets.get())
    }

    /* ---- 11 split local sites ---- */

    @Test fun splitSwitchIsPersisted() {
        // One matcher reused for every check, since the label alone might match more than the
        // switch.
        val switch = hasText("Российские сайты напрямую") and isToggleable()
        val scenario = signIn()
        compose.onNode(switch).assertIsOff().performClick()
        compose.onNode(switch).assertIsOn()
        // The change is written to SettingsStore straight away.
        assertTrue(SettingsStore(app).splitLocalSites)
        // Closing and relaunching shows the switch is read back from storage, not kept in memory.
        scenario.close()
        launch()
        compose.waitForText("Российские сайты напрямую")
        compose.onNode(switch).assertIsOn()
    }

    /* ---- 14 session expiry ---- */

    @Test fun expiredTokenIsRefreshedAndRevokedSessionDropsToLogin() {
        // Access tokens live 1.5 s, so the refresh path runs within the test.
        server.accessTtlMillis = 1_500
        val scenario = signIn("ttl@example.com", "ttl-pass-1")
        compose.waitForText("Оформить подписку")
        // The deadline is 1.6 s from now. The token was issued earlier, at sign-in, so by then it
        // is certainly past its 1.5 s life.
        val expired = System.currentTimeMillis() + 1_600
        // Checks wall-clock time, while each check also runs a looper step.
        waitFor("the access token to expire") { System.currentTimeMillis() > expired }
        // Home data still loads with the expired token (here: the subscription bought meanwhile).
        paySubscription("ttl@example.com", "ttl-pass-1")
        // The reload hits the expired token and must refresh it silently.
        scenario.toForeground()
        compose.waitForText("Действует до")
        // A working refresh shows no session-expired message.
        assertFalse(compose.shows("Сессия истекла"))
        server.revokeSessions("ttl@example.com")
        // With sessions revoked, the refresh fails too, and the app drops to login with the expiry
        // message.
        scenario.toForeground()
        compose.waitForText("Сессия истекла. Войдите снова.")
        compose.waitForText("пришлём код на почту")
    }

    /* ---- 15 drawer ---- */

    @Test fun drawerAboutLinksDeleteAndLogout() {
        // A plain user, so admin-only items must be absent.
        signIn()
        drawerShows("user@example.com")
        assertFalse(compose.shows("Force Reality")) // admins only
        click("О сервисе")
        click("Политика конфиденциальности")
        // Each link must open the site page in the browser.
        browserOpened("https://service-site.example/privacy")
        click("Публичная оферта")
        browserOpened("https://service-site.example/offer")
        click("Закрыть")
        click("Удалить аккаунт")
        compose.waitForText("Удалить аккаунт?")
        // The button inside the dialog, since the drawer item carries the same text.
        compose.onNode(hasText("Удалить аккаунт") and hasAnyAncestor(isDialog())).performClick()
        // Deleting goes through the site, not an in-app call.
        browserOpened("https://service-site.example/delete-account")
        // The drawer is reopened for the logout.
        compose.onNodeWithContentDescription("Меню").performClick()
        click("Выйти")
        compose.waitForText("пришлём код на почту")
    }
}
