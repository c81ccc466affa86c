/*
 * Hosts the whole UI in one Compose tree and picks splash, login, password setup or home from
 * saveable UI flags and model.authState, in that order of priority. Turning the VPN on goes
 * through three steps: the disclosure dialog (skipped once disclosure.isAccepted() is true), then
 * the system consent from VpnService.prepare, then model.toggleVpn(). Only an accepted consent
 * reaches the model. Every intent, the launching one and later ones from onNewIntent, goes to
 * DeepLink.handle. The model hears onForeground at onStart and onBackground at onStop.
 */
package ru.quarono.app

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import ru.quarono.app.settings.VpnDisclosureStore
import ru.quarono.app.ui.design.SfButton
import ru.quarono.app.ui.design.SfButtonKind
import ru.quarono.app.ui.screens.HomeScreen
import ru.quarono.app.ui.screens.LoginScreen
import ru.quarono.app.ui.screens.PasswordSetupScreen
import ru.quarono.app.ui.screens.SplashScreen
import ru.quarono.app.ui.theme.QuaroNoTheme
import ru.quarono.app.ui.theme.SfCard
import ru.quarono.app.ui.theme.SfLine
import ru.quarono.app.ui.theme.SfRadius
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary
import ru.quarono.app.ui.theme.SfType

/** Single activity: splash, login, password setup and home, plus the VPN disclosure and system consent. */
class MainActivity : FragmentActivity() {

    /**
     * Both lateinit fields are set at the start of onCreate, before setContent and before any
     * lifecycle callback or the consent result can read them.
     */
    private lateinit var model: AppModel
    private lateinit var disclosure: VpnDisclosureStore

    // System VPN consent; only an accepted consent starts the connect.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled or refused consent comes back without RESULT_OK and leaves the VPN
        // untouched.
        if (it.resultCode == RESULT_OK) model.toggleVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built on lifecycleScope, so work launched in that scope is cancelled when this activity
        // is destroyed. A recreated activity gets a new AppModel.
        model = AppModel(this, lifecycleScope)
        disclosure = VpnDisclosureStore(this)
        // If no listener has set DeepLink.onPaid yet, a payment return here only sets DeepLink's
        // pending flag, which a later consumePending() picks up.
        DeepLink.handle(intent)
        // True only without saved state, so a rotation or a restored process skips the splash.
        val coldStart = savedInstanceState == null
        setContent {
            QuaroNoTheme {
                var splash by rememberSaveable { mutableStateOf(coldStart) }
                // rememberSaveable restores a saved true over coldStart, and the effect restarts
                // with the new composition. For example, a rotation 600 ms into the splash shows
                // it for another full 1000 ms.
                LaunchedEffect(Unit) { if (splash) { delay(1000); splash = false } }
                var showDisclosure by rememberSaveable { mutableStateOf(false) }
                // Password screen opened from the drawer.
                var passwordFromMenu by rememberSaveable { mutableStateOf(false) }
                // The offer follows a login made on this screen (a restored session is not asked again).
                var loggedInHere by rememberSaveable { mutableStateOf(false) }
                // Set by backHome; it hides the after-login password offer until the next logout.
                var skipped by rememberSaveable { mutableStateOf(false) }
                // Keyed on authState, so it also runs on first composition. A logged-out start or
                // any later logout sets loggedInHere and clears skipped, which arms the offer for
                // the next login. A session that is already Authenticated at first composition
                // leaves loggedInHere false.
                LaunchedEffect(model.authState) {
                    if (model.authState == AuthState.Unauthenticated) { loggedInHere = true; skipped = false }
                }
                // Shared by back, done and skip: it closes a menu-opened password screen and
                // suppresses the offer branch in one step.
                val backHome = { passwordFromMenu = false; skipped = true }

                when {
                    // Branches are checked top-down: the splash hides everything, and an
                    // unauthenticated state shows login even if passwordFromMenu is still set.
                    splash -> SplashScreen()
                    model.authState == AuthState.Unauthenticated -> LoginScreen(model)
                    passwordFromMenu || (loggedInHere && model.shouldOfferPassword && !skipped) -> {
                        // Composed only inside this branch, so back from password setup returns
                        // home instead of closing the activity.
                        BackHandler(onBack = backHome)
                        PasswordSetupScreen(model, onDone = backHome, onSkip = backHome)
                    }
                    else -> HomeScreen(
                        model = model,
                        onConnect = { if (disclosure.isAccepted()) requestVpnConsent() else showDisclosure = true },
                        onSetPassword = { passwordFromMenu = true },
                    )
                }
                // Drawn after the when, so it overlays whichever screen is showing. Accept hides
                // it, records acceptance, then asks for consent; decline only hides it.
                if (showDisclosure) {
                    VpnDisclosureDialog(
                        onAccept = {
                            showDisclosure = false
                            disclosure.accept()
                            requestVpnConsent()
                        },
                        onDecline = { showDisclosure = false },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent() return the newest intent after this call.
        setIntent(intent)
        DeepLink.handle(intent)
    }

    override fun onStart() {
        super.onStart()
        model.onForeground()
    }

    override fun onStop() {
        // The model is told before super.onStop().
        model.onBackground()
        super.onStop()
    }

    /** Asks the system for VPN consent when it is still needed, otherwise connects right away. */
    private fun requestVpnConsent() {
        // prepare returns an Intent when the user still has to approve this app, and null when
        // consent is already held.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else model.toggleVpn()
    }
}

/** Раскрытие перед первым подключением: что VPN делает с трафиком. */
@Composable
private fun VpnDisclosureDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    // Tapping outside or pressing back counts as declining.
    Dialog(onDismissRequest = onDecline) {
        Column(
            Modifier
                .clip(RoundedCornerShape(SfRadius.card))
                .background(SfCard)
                .border(1.dp, SfLine, RoundedCornerShape(SfRadius.card))
                .padding(SfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
        ) {
            Text("Как работает VPN", style = SfType.h2, color = SfText)
            Text(
                "Приложение создаёт на устройстве VPN-подключение. Весь интернет-трафик идёт через " +
                    "зашифрованный туннель к нашему серверу в выбранной стране, кроме российских сайтов, " +
                    "если включён режим «Российские сайты напрямую». Мы не читаем, не храним и не продаём " +
                    "содержимое трафика и историю посещений.",
                style = SfType.body,
                color = SfTextSecondary,
            )
            Spacer(Modifier.size(SfSpacing.xs))
            SfButton(text = "Принять", kind = SfButtonKind.Primary, onClick = onAccept)
            SfButton(text = "Не сейчас", kind = SfButtonKind.Ghost, onClick = onDecline)
        }
    }
}
