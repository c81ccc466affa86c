/*
 * Renders a sign-in screen with three modes chosen by two local flags, byBio and codeFlow:
 * fingerprint sign-in for the saved account, email plus password, and email plus a one-time code.
 * Both flags start from AppModel's canUseBiometrics and savedEmail, and the link buttons under the
 * card switch between them; every one of those links also calls clearError, so a message from one
 * mode does not carry over into another. All sign-in work goes to AppModel methods, and the screen
 * reads back isBusy, codeRequested and errorMessage to enable buttons and show results.
 */
package ru.quarono.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import ru.quarono.app.AppModel
import ru.quarono.app.ui.design.QuaroNoMark
import ru.quarono.app.ui.design.QuaroNoWordmark
import ru.quarono.app.ui.design.SfButton
import ru.quarono.app.ui.design.SfButtonKind
import ru.quarono.app.ui.design.SfScreenBackground
import ru.quarono.app.ui.design.SfTextField
import ru.quarono.app.ui.design.sfCard
import ru.quarono.app.ui.design.sfFocusRing
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfType
import ru.quarono.app.ui.theme.SfDanger
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary

@Composable
fun LoginScreen(model: AppModel) {
    // Если доступна биометрия, по умолчанию показываем сохранённый email и вход по отпечатку.
    // Парольная форма — по ссылке “Войти по паролю”. Без биометрии и без сохранённого email —
    // сразу вход по коду из письма.
    var byBio by remember { mutableStateOf(model.canUseBiometrics) }
    // Вход по коду из письма — и способ первого входа на устройство, и запасной вариант,
    // когда биометрия/пароль не работают. По коду же задаётся новый пароль — это и есть восстановление.
    var codeFlow by remember { mutableStateOf(!model.canUseBiometrics && model.savedEmail == null) }
    // Empty when biometrics are available, because the launched effect below fills it from
    // savedEmail; otherwise it is prefilled from savedEmail, or empty if there is none. For
    // example, with no biometrics and a saved email, both flags start false and the password form
    // opens with the email already filled in.
    var email by remember { mutableStateOf(if (model.canUseBiometrics) "" else (model.savedEmail ?: "")) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    // Null when the context is not a FragmentActivity; the biometric calls are then skipped
    // without any message, while login still receives the null.
    val activity = LocalContext.current as? FragmentActivity
    val focusManager = LocalFocusManager.current

    // Авто-запрос биометрии при первом показе этого сценария.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on every
        // recomposition. It fills email before prompting, so switching to the password or code
        // form afterwards shows the saved address.
        if (model.canUseBiometrics) {
            email = model.savedEmail ?: ""
            activity?.let { model.loginWithBiometrics(it) }
        }
    }

    Box(Modifier.fillMaxSize()) {
        SfScreenBackground()
        Column(
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Tapping empty space removes focus from the text fields.
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = SfSpacing.lg, vertical = SfSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.size(SfSpacing.lg))
            QuaroNoMark(68.dp)
            Spacer(Modifier.size(SfSpacing.base))
            QuaroNoWordmark(size = 26)
            Spacer(Modifier.size(SfSpacing.base))
            // byBio and codeFlow are never both true: their starting values exclude each other,
            // and each link that sets one of them to true sets the other to false. The order of
            // the checks here therefore does not change the result.
            Text(
                if (byBio) "С возвращением"
                else if (codeFlow) "Войдите или зарегистрируйтесь — пришлём код на почту"
                else "Войдите, чтобы включить защиту сигнала",
                color = SfTextSecondary, style = SfType.caption, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.size(SfSpacing.lg))
            // The card is capped at 440 dp wide and fills the width on narrower screens.
            Column(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().sfCard(SfSpacing.base),
                verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
            ) {
                if (byBio) {
                    Text("Аккаунт", color = SfTextSecondary, style = SfType.label)
                    // Shows savedEmail directly, or a dash if none is saved; the editable email
                    // state is not used in this mode.
                    Text(model.savedEmail ?: "—", color = SfText, style = SfType.bodyStrong, maxLines = 1)
                    SfButton("Войти по отпечатку", onClick = { activity?.let { model.loginWithBiometrics(it) } }, enabled = !model.isBusy)
                } else {
                    SfTextField("Email", email, { email = it }, keyboardType = KeyboardType.Email)
                    if (codeFlow) {
                        // Код уже запрошен — вводим его, иначе запрашиваем.
                        if (model.codeRequested) {
                            // Input is reduced to digits and cut to six, so pasting "12 34-567"
                            // stores "123456".
                            SfTextField("Код из письма", code, { code = it.filter(Char::isDigit).take(6) }, keyboardType = KeyboardType.Number)
                            // Because the filter caps input at six digits, a length of exactly six
                            // means the code is complete; shorter input keeps the button disabled.
                            SfButton("Подтвердить код", onClick = { focusManager.clearFocus(); model.verifyCode(email, code) }, enabled = code.length == 6 && !model.isBusy)
                            // Resends to whatever is in the email field now, which may have been
                            // edited since the first request.
                            SfButton("Отправить код заново", onClick = { model.requestCode(email) }, kind = SfButtonKind.Ghost, enabled = !model.isBusy)
                        } else {
                            // Once the model reports codeRequested, recomposition switches this
                            // branch to the code field and the confirm button.
                            SfButton("Получить код", onClick = { focusManager.clearFocus(); model.requestCode(email) }, enabled = email.isNotBlank() && !model.isBusy)
                        }
                    } else {
                        SfTextField(
                            "Пароль", password, { password = it }, keyboardType = KeyboardType.Password, secure = !revealed,
                            trailing = {
                                IconButton(onClick = { revealed = !revealed }, modifier = Modifier.size(24.dp).sfFocusRing()) {
                                    // The icon shows the crossed-out eye while the password is
                                    // visible and the open eye while it is hidden.
                                    Icon(if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null, tint = SfTextSecondary)
                                }
                            },
                        )
                        // Enabled only for a non-blank email and a password of at least eight
                        // characters, so a seven-character password keeps the button disabled. The
                        // activity is passed even when it is null.
                        SfButton("Войти", onClick = { focusManager.clearFocus(); model.login(email, password, activity) }, enabled = email.isNotBlank() && password.length >= 8 && !model.isBusy)
                    }
                }
            }

            Spacer(Modifier.size(SfSpacing.sm))
            // The fingerprint link appears only outside fingerprint mode and only when the model
            // allows biometrics.
            if (!byBio && model.canUseBiometrics) {
                TextButton(onClick = { byBio = true; codeFlow = false; model.clearError() }, modifier = Modifier.sfFocusRing()) {
                    Text("Войти по отпечатку", color = SfPrimary, style = SfType.manrope(14, FontWeight.SemiBold))
                }
            }
            // The password link appears only from the fingerprint and code modes, since in
            // password mode both flags are already false.
            if (byBio || codeFlow) {
                TextButton(onClick = { byBio = false; codeFlow = false; model.clearError() }, modifier = Modifier.sfFocusRing()) {
                    Text("Войти по паролю", color = SfPrimary, style = SfType.manrope(14, FontWeight.SemiBold))
                }
            }
            // The code link is hidden while code mode is open. From fingerprint mode its label
            // drops the first-time question.
            if (!codeFlow) {
                TextButton(onClick = { codeFlow = true; byBio = false; model.clearError() }, modifier = Modifier.sfFocusRing()) {
                    // Отдельного экрана регистрации нет — новичков направляем сюда, на вход по коду.
                    Text(if (byBio) "Войти по коду из почты" else "Первый раз здесь? Войти по коду из почты", color = SfPrimary, style = SfType.manrope(14, FontWeight.SemiBold))
                }
            }
            if (codeFlow) {
                Text("Войдя по коду, можно задать новый пароль — это и есть восстановление.", color = SfTextSecondary, style = SfType.caption, textAlign = TextAlign.Center)
            }
            // The model's error appears below the links whatever the current mode, and disappears
            // once errorMessage is null.
            model.errorMessage?.let {
                Spacer(Modifier.size(SfSpacing.base))
                Text(it, color = SfDanger, style = SfType.caption, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
