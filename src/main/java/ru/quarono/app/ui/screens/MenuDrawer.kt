/*
 * Draws a left-side account drawer over the current screen, with its own slide-in and
 * drag-to-close handling, plus two modal dialogs it can open. MenuDrawer keeps all open and closed
 * UI state in remembered locals: appeared drives both the panel offset and the scrim alpha, dragX
 * follows the finger, and two flags decide whether the about dialog or the delete confirmation is
 * composed. Menu rows, dialog buttons and links call back into AppModel or into the caller's
 * lambdas. The drawer never removes itself; every close path goes through onClose. MenuRow,
 * AboutDialog and ConfirmDeleteDialog are private building blocks used by MenuDrawer.
 */
package ru.quarono.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.min
import kotlin.math.roundToInt
import ru.quarono.app.AppModel
import ru.quarono.app.ui.design.SfButtonKind
import ru.quarono.app.ui.design.SfButton
import ru.quarono.app.ui.design.sfFocusRing
import ru.quarono.app.ui.theme.SfRadius
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfType
import ru.quarono.app.ui.theme.SfCard
import ru.quarono.app.ui.theme.SfDanger
import ru.quarono.app.ui.theme.SfLine
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary

// Левое выдвижное меню аккаунта. Самописная панель: выезд анимируется
// через animateFloatAsState, горизонтальный драг закрывает меню.
// Scrim затемняет экран под панелью, blur не применяется.

@Composable
fun MenuDrawer(
    model: AppModel,
    onSetPassword: () -> Unit,
    onClose: () -> Unit,
) {
    // Диалог подтверждения удаления аккаунта — чистое UI-состояние, не в AppModel.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Центрированный диалог "О сервисе".
    var showAbout by remember { mutableStateOf(false) }

    // Флаг появления: управляет смещением панели и прозрачностью scrim.
    var appeared by remember { mutableStateOf(false) }
    // Смещение панели влево при драге.
    var dragX by remember { mutableStateOf(0f) }
    // Panel width is 82% of the screen width, capped at 340dp: a 360dp screen gives 295.2dp, while
    // a 480dp screen would give 393.6dp and is cut to 340dp.
    val drawerDp = min(LocalConfiguration.current.screenWidthDp * 0.82f, 340f).dp

    // Фокус в первый пункт сразу при открытии — важно без курсора (Android TV).
    val firstItemFocus = remember { FocusRequester() }
    // Runs once when the drawer enters composition. Flipping appeared after the first frame is
    // what produces the slide-in: the animations below start at their first target, the hidden
    // position, and only then receive the visible one.
    LaunchedEffect(Unit) {
        appeared = true
        // requestFocus бросает, если модификатор ещё не прикреплён.
        runCatching { firstItemFocus.requestFocus() }
    }
    // While the drawer is composed, the system back action closes it through the caller instead of
    // leaving the screen; an open Dialog handles back on its own through onDismissRequest.
    BackHandler(onBack = onClose)

    // Оценка ширины в пикселях для анимации — через плотность.
    val density = LocalDensity.current
    // Offsets are applied in pixels through IntOffset, so the dp width is converted once here with
    // the current density.
    val drawerPx = with(density) { drawerDp.toPx() }

    // The hidden target is -drawerPx, fully past the left edge; the visible target is 0 shifted by
    // the drag. Because this is a 300ms tween rather than a direct assignment, the panel trails
    // the finger during a drag and glides back when dragX resets to 0.
    val drawerOffsetX by animateFloatAsState(
        targetValue = if (appeared) dragX.coerceAtMost(0f) else -drawerPx,
        animationSpec = tween(300),
        label = "drawerOffset",
    )
    // The scrim fades from transparent to half-black in step with the slide, because both
    // animations key off appeared.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (appeared) 0.5f else 0f,
        animationSpec = tween(300),
        label = "scrim",
    )

    // Children draw in order, so the scrim sits underneath and the panel is drawn on top of it.
    Box(Modifier.fillMaxSize()) {
        // Scrim. Тап закрывает меню.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
        )

        // Поверхность левой панели.
        Column(
            Modifier
                .offset { IntOffset(drawerOffsetX.roundToInt(), 0) }
                .width(drawerDp)
                .fillMaxHeight()
                .background(SfCard)
                // Фокус не выходит за пределы панели.
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .pointerInput(Unit) {
                    // A drag only ever moves the panel left. With the 60px threshold, moves of -30
                    // and then -40 leave dragX at -70, so releasing closes the drawer; stopping at
                    // -50 snaps it back.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (dragX < -DRAG_CLOSE_THRESHOLD) {
                                // Closing is delegated, and dragX is not reset here, so the panel
                                // stays where the finger left it until the caller removes the
                                // drawer.
                                onClose()
                            } else {
                                // Short drag: returning dragX to 0 makes the offset animation
                                // bring the panel back to fully open.
                                dragX = 0f
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            if (dragX + dragAmount < 0f) {
                                // Updates that would bring dragX to 0 or above are dropped, so
                                // dragging right past the open position does nothing. A rightward
                                // move that keeps the total negative still reduces the drag.
                                dragX = dragX + dragAmount
                            }
                        },
                    )
                },
        ) {
            // Шапка: email аккаунта.
            Column(
                Modifier.padding(horizontal = SfSpacing.lg).padding(top = 64.dp, bottom = SfSpacing.base),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Прочерк, если email неизвестен.
                Text(
                    text = model.accountEmail ?: "—",
                    style = SfType.manrope(15, FontWeight.Bold),
                    color = SfText,
                    maxLines = 1,
                )
            }
            HorizontalDivider(color = SfLine)

            // Only the item list scrolls; the email header and the divider above it stay fixed at
            // the top of the panel.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(SfSpacing.md),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Метка зависит от shouldOfferPassword ("Задать пароль"/"Сменить пароль").
                MenuRow(
                    text = if (model.shouldOfferPassword) "Задать пароль" else "Сменить пароль",
                    modifier = Modifier.focusRequester(firstItemFocus),
                ) { onClose(); onSetPassword() }
                // Unlike the password and logout rows, these two do not call onClose. The dialogs
                // are composed by this function, so the drawer has to stay composed for them to
                // appear.
                MenuRow("О сервисе") { showAbout = true }
                MenuRow("Удалить аккаунт") { showDeleteDialog = true }
                // Danger styling only changes the text colour. The drawer is closed before logout
                // is requested on the model.
                MenuRow("Выйти", danger = true) { onClose(); model.logout() }

                // Переключатель Force Reality только для администратора: следующее
                // подключение поднимет Reality вместо AmneziaWG.
                if (model.isAdmin) {
                    Spacer(Modifier.size(SfSpacing.sm))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(SfSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the labels the remaining width, which keeps the switch
                        // pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text("Force Reality", style = SfType.body, color = SfText)
                            Text(
                                if (model.forceReality) "Следующее подключение поднимет Reality." else "Обычный режим: AmneziaWG.",
                                style = SfType.caption, color = SfTextSecondary,
                            )
                        }
                        // The switch state is read from and written to model.forceReality
                        // directly, with no local copy. The caption above reads the same property
                        // to describe the chosen mode.
                        Switch(
                            checked = model.forceReality,
                            onCheckedChange = { model.forceReality = it },
                            // Рамка фокуса для управления без курсора.
                            modifier = Modifier.sfFocusRing(shape = RoundedCornerShape(50)),
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = SfPrimary,
                            ),
                        )
                    }
                }
            }
        }
    }

    // Dialogs are composed outside the drawer's Box as separate windows. Their flags are
    // remembered inside MenuDrawer, so they go away together with it.
    if (showDeleteDialog) {
        ConfirmDeleteDialog(
            onConfirm = {
                showDeleteDialog = false
                // Сначала закрыть меню, затем открыть удаление аккаунта.
                onClose()
                model.openDeleteAccount()
            },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // The about dialog leaves the drawer open underneath; dismissing it only clears the flag.
    if (showAbout) {
        AboutDialog(model = model, onDismiss = { showAbout = false })
    }
}

/**
 * Draws a single tappable menu line. The caller's modifier comes first in the chain, so a
 * passed-in focusRequester, such as the one for the first row, attaches to the row itself. The
 * danger flag only swaps the text colour.
 */
@Composable
private fun MenuRow(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable, so the 14dp vertical padding is part of the tap area
    // rather than outside it.
    Row(
        modifier
            .fillMaxWidth()
            .sfFocusRing()
            .clickable(onClick = onClick)
            .padding(horizontal = SfSpacing.md, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            style = SfType.bodyStrong,
            color = if (danger) SfDanger else SfText,
        )
    }
}

// Центрированный диалог "О сервисе" на sf-примитивах: карточка с текстами,
// ссылками на политику конфиденциальности и оферту и кнопкой "Закрыть".
@Composable
private fun AboutDialog(model: AppModel, onDismiss: () -> Unit) {
    // Back or a tap outside the card calls onDismiss, which is the same path the Close button
    // takes.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(SfRadius.card))
                .background(SfCard)
                .border(1.dp, SfLine, RoundedCornerShape(SfRadius.card))
                .padding(SfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
        ) {
            Text("О сервисе", style = SfType.h2, color = SfText)
            Text(
                "Safe FM защищает ваше соединение от посторонних.",
                style = SfType.bodyStrong,
                color = SfText,
            )
            Text(
                "Бесплатные сервисы часто зарабатывают на пользователе — " +
                    "анализируют трафик и продают данные третьим лицам. " +
                    "Мы устроены иначе: прямая оплата. Вы платите за подписку — " +
                    "и на эти средства мы оплачиваем серверы и каналы связи.",
                style = SfType.body,
                color = SfTextSecondary,
            )
            Text(
                "Мы не продаём ваши данные и не следим за тем, что вы открываете.",
                style = SfType.body,
                color = SfText,
            )
            HorizontalDivider(color = SfLine)
            // The link texts only forward to the model; the dialog stays open while the privacy
            // policy or the offer is being opened.
            Text(
                "Политика конфиденциальности",
                style = SfType.caption,
                color = SfPrimary,
                // Ссылка-текст с рамкой фокуса.
                modifier = Modifier
                    .sfFocusRing()
                    .clickable { model.openPrivacy() },
            )
            Text(
                "Публичная оферта",
                style = SfType.caption,
                color = SfPrimary,
                modifier = Modifier
                    .sfFocusRing()
                    .clickable { model.openOffer() },
            )
            Spacer(Modifier.size(SfSpacing.xs))
            SfButton(text = "Закрыть", kind = SfButtonKind.Ghost, onClick = onDismiss)
        }
    }
}

// Подтверждение удаления аккаунта. Две кнопки: "Удалить аккаунт" / "Отмена".
@Composable
private fun ConfirmDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing by back or by a tap outside counts as cancel. Only the primary button confirms,
    // and onConfirm is responsible for hiding this dialog and closing the drawer.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(SfRadius.card))
                .background(SfCard)
                .border(1.dp, SfLine, RoundedCornerShape(SfRadius.card))
                .padding(SfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
        ) {
            Text("Удалить аккаунт?", style = SfType.h2, color = SfText)
            Text(
                "Аккаунт и подписка будут удалены без возможности восстановления. " +
                    "Запрос оформляется на service-portal.example.",
                style = SfType.caption,
                color = SfTextSecondary,
            )
            Spacer(Modifier.size(SfSpacing.xs))
            SfButton(text = "Удалить аккаунт", kind = SfButtonKind.Primary, onClick = onConfirm)
            SfButton(text = "Отмена", kind = SfButtonKind.Ghost, onClick = onDismiss)
        }
    }
}

// Порог закрытия меню драг-жестом, в пикселях.
private const val DRAG_CLOSE_THRESHOLD = 60f
