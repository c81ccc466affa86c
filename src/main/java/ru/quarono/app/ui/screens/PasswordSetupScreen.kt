/*
 * Lets the user pick a password on a Compose screen and hands it to the model when they save. The
 * two typed strings live in local remembered state. Each recomposition derives the length and
 * match flags from them, and those flags drive the hint text, its colour and whether the save
 * button is enabled. Saving passes the password, the hosting activity and onDone to
 * model.setPassword. The screen also reads the model's busy flag, its error message and its
 * biometrics flag. Skipping just calls onSkip.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import ru.quarono.app.AppModel
import ru.quarono.app.ui.design.QuaroNoMark
import ru.quarono.app.ui.design.SfButton
import ru.quarono.app.ui.design.SfScreenBackground
import ru.quarono.app.ui.design.SfTextField
import ru.quarono.app.ui.design.sfCard
import ru.quarono.app.ui.design.sfFocusRing
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfType
import ru.quarono.app.ui.theme.SfDanger
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary

/**
 * Экран, где пользователь задаёт собственный пароль для входа без кода из письма.
 *
 * Если устройство поддерживает биометрию, кнопка сохранения сразу включает и вход по отпечатку.
 * Пароль должен быть не короче 8 символов и совпадать с полем подтверждения.
 */
@Composable
fun PasswordSetupScreen(model: AppModel, onDone: () -> Unit, onSkip: () -> Unit) {
    // Held with remember, not rememberSaveable, so typed text survives recomposition but not
    // recreation of the activity.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The safe cast yields null when the context is not a FragmentActivity, and that null is
    // passed to setPassword unchanged.
    val activity = LocalContext.current as? FragmentActivity
    val focus = LocalFocusManager.current

    // Recomputed on every recomposition. With "abcdefgh" in both fields, all three flags are true.
    // With password "abcdefgh" and confirm still empty, matches is false, so saving stays disabled
    // even though the hint looks neutral.
    val lengthOk = password.length >= 8
    val matches = password == confirm
    val canSubmit = lengthOk && matches

    Box(modifier = Modifier.fillMaxSize()) {
        SfScreenBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                .verticalScroll(rememberScrollState())
                // Отступ под открытую клавиатуру.
                .imePadding()
                .padding(horizontal = SfSpacing.lg, vertical = SfSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.size(SfSpacing.lg))
            QuaroNoMark(size = 56.dp)
            Spacer(Modifier.size(SfSpacing.base))
            Text("Задать пароль", color = SfText, style = SfType.title)
            Spacer(Modifier.size(SfSpacing.sm))
            Text(
                text = if (model.canOfferBiometrics)
                    "Чтобы входить быстро — паролем или отпечатком, без кода из письма."
                else
                    "Чтобы входить паролем, без кода из письма каждый раз.",
                color = SfTextSecondary,
                textAlign = TextAlign.Center,
                style = SfType.caption,
            )

            Spacer(Modifier.size(SfSpacing.lg))

            Column(
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .sfCard(padding = SfSpacing.base),
                verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                SfTextField(
                    placeholder = "Новый пароль",
                    value = password,
                    onValueChange = { password = it },
                    keyboardType = KeyboardType.Password,
                    secure = true,
                )
                SfTextField(
                    placeholder = "Повторите пароль",
                    value = confirm,
                    onValueChange = { confirm = it },
                    keyboardType = KeyboardType.Password,
                    secure = true,
                )
                // Красным подсказку подсвечиваем только когда поле уже начало заполняться — иначе
                // сразу после открытия экрана тут горело бы предупреждение «минимум 8 символов».
                val hint = when {
                    // Order matters because a too-short password takes priority over a mismatch.
                    // With password "abc" and confirm "abd", the length message is shown rather
                    // than the mismatch.
                    password.isNotEmpty() && !lengthOk -> "Минимум 8 символов"
                    // Reached only when the password is empty or long enough, so the mismatch
                    // message appears once confirm has text that differs.
                    confirm.isNotEmpty() && !matches -> "Пароли не совпадают"
                    else -> "Минимум 8 символов"
                }
                Text(
                    text = hint,
                    color = if ((password.isEmpty() || lengthOk) && (confirm.isEmpty() || matches)) SfTextSecondary else SfDanger,
                    style = SfType.caption,
                )
                SfButton(
                    text = if (model.canOfferBiometrics) "Сохранить и включить отпечаток" else "Сохранить",
                    enabled = canSubmit && !model.isBusy,
                    onClick = {
                        focus.clearFocus()
                        model.setPassword(password, activity, onDone)
                    },
                )
            }

            // Shows whatever error the model currently holds, regardless of which action set it.
            // The spacer and text disappear together when the message is null.
            model.errorMessage?.let {
                Spacer(Modifier.size(SfSpacing.base))
                Text(it, color = SfDanger, textAlign = TextAlign.Center, style = SfType.caption)
            }

            Spacer(Modifier.size(SfSpacing.sm))
            // Skipping ignores both validation and the busy flag, so it stays available even while
            // a save is running.
            TextButton(
                onClick = onSkip,
                modifier = Modifier.sfFocusRing(),
            ) {
                Text("Пропустить — оставить вход кодом", color = SfText)
            }
        }
    }
}
