/*
 * Draws the home screen from AppModel state and sends clicks back to the model or to the caller's
 * callbacks. The dial's state and label are derived from vpnState, hasAccess and country
 * availability. The dial's click picks its action from vpnState and hasAccess directly. The column
 * holds the update banner, the country list, the split-sites toggle, subscription details or a
 * checkout button, and any error. The drawer's open flag is local saveable state, and the drawer
 * sits on top of the scrolling column.
 */
package ru.quarono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.quarono.app.AppModel
import ru.quarono.app.VpnState
import ru.quarono.app.net.Country
import ru.quarono.app.ui.design.ConnectDial
import ru.quarono.app.ui.design.DialState
import ru.quarono.app.ui.design.QuaroNoLockup
import ru.quarono.app.ui.design.SfButton
import ru.quarono.app.ui.design.SfScreenBackground
import ru.quarono.app.ui.design.SfSectionLabel
import ru.quarono.app.ui.design.sfCard
import ru.quarono.app.ui.design.sfFocusRing
import ru.quarono.app.ui.theme.SfCard2
import ru.quarono.app.ui.theme.SfDanger
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfRadius
import ru.quarono.app.ui.theme.SfSignal
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary
import ru.quarono.app.ui.theme.SfType

/**
 * Главный экран: ручка подключения, выбор страны, режим для российских сайтов и подписка.
 * [onConnect] — путь включения при наличии доступа (раскрытие и системное согласие, их даёт MainActivity).
 */
@Composable
fun HomeScreen(model: AppModel, onConnect: () -> Unit, onSetPassword: () -> Unit) {
    // Saved across recreation, so an open drawer stays open after rotation.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // Inactive only when there is access but no country to connect to.
    val nothingToConnect = model.hasAccess && model.countries.none { it.available }
    // Connecting and On are shown whatever the country list holds; only Off can turn into
    // Inactive.
    val dial = when (model.vpnState) {
        VpnState.Connecting -> DialState.Connecting
        VpnState.On -> DialState.On
        VpnState.Off -> if (nothingToConnect) DialState.Inactive else DialState.Off
    }
    // Each label names what a tap does next; while Connecting that is cancelling, hence "Отмена".
    val title = when (dial) {
        DialState.Off -> "Включить"
        DialState.Connecting -> "Отмена"
        DialState.On -> "Отключить"
        DialState.Inactive -> "Нет стран"
    }

    Box(Modifier.fillMaxSize()) {
        SfScreenBackground()
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SfSpacing.base, vertical = SfSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(SfSpacing.md),
        ) {
            // The banner needs both an update URL and no dismissal; dismissing goes through the
            // model, so it holds as long as the model keeps that flag.
            if (model.updateUrl != null && !model.updateDismissed) {
                UpdateBanner(onUpdate = { model.openUpdate() }, onDismiss = model::dismissUpdate)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.sfFocusRing()) {
                    Icon(Icons.Default.Menu, contentDescription = "Меню", tint = SfText)
                }
                Spacer(Modifier.size(SfSpacing.xs))
                QuaroNoLockup()
            }

            // The title is also the dial's description, read out while the loader hides the label.
            ConnectDial(
                state = dial,
                title = title,
                modifier = Modifier.semantics { contentDescription = title },
                onClick = {
                    when {
                        // Checked in this order on model state rather than on dial. An Off dial
                        // with access goes to onConnect, so MainActivity's disclosure and consent
                        // run before any connect.
                        model.vpnState == VpnState.Connecting -> model.cancelConnect()
                        model.vpnState == VpnState.On -> model.toggleVpn()
                        model.hasAccess -> onConnect()
                        else -> model.toggleVpn() // без доступа откроется оплата
                    }
                },
            )
            // The status line exists only while the model holds a status text.
            model.connectStatus?.let {
                Text(it, color = SfTextSecondary, style = SfType.caption, textAlign = TextAlign.Center)
            }

            // The settings column is capped at 440 dp and centred on wide screens.
            Column(Modifier.widthIn(max = 440.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SfSpacing.sm)) {
                // The country heading and rows are skipped entirely when the list is empty.
                if (model.countries.isNotEmpty()) {
                    SfSectionLabel("Страна")
                    model.countries.forEach { c ->
                        CountryRow(c, selected = c.code == model.selectedCountry) { model.selectedCountry = c.code }
                    }
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .sfFocusRing(RoundedCornerShape(SfRadius.card))
                        .sfCard(SfSpacing.md)
                        .toggleable(value = model.splitLocalSites, role = Role.Switch) { model.splitLocalSites = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Российские сайты напрямую", color = SfText, style = SfType.bodyStrong, modifier = Modifier.weight(1f))
                    // The row handles the toggle, so the switch itself takes no clicks.
                    Switch(
                        checked = model.splitLocalSites,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(checkedTrackColor = SfPrimary),
                    )
                }

                SfSectionLabel("Подписка")
                // Copied to a local so the null check can smart-cast; a property of another class
                // cannot be smart-cast.
                val sub = model.subscription
                if (sub != null) {
                    Column(Modifier.fillMaxWidth().sfCard(SfSpacing.md), verticalArrangement = Arrangement.spacedBy(SfSpacing.xs)) {
                        if (sub.isTrial) Text("Пробный период", color = SfSignal, style = SfType.bodyStrong)
                        KeyValue("Статус", sub.status)
                        KeyValue("Действует до", sub.expiresAt)
                    }
                } else {
                    // With no subscription only this button is shown, and it opens checkout
                    // through the model.
                    SfButton("Оформить подписку", onClick = { model.openCheckout() })
                }

                // The error line comes last in the column, under the subscription block.
                model.errorMessage?.let {
                    Text(it, color = SfDanger, style = SfType.caption, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }

            Text(
                "Сайт сервиса",
                color = SfPrimary,
                style = SfType.caption,
                modifier = Modifier
                    .sfFocusRing()
                    .clickable { model.openSite() }
                    .padding(SfSpacing.sm),
            )
        }

        // Placed after the Column in the Box, so the drawer draws over the screen; onClose only
        // clears menuOpen.
        if (menuOpen) MenuDrawer(model, onSetPassword = onSetPassword, onClose = { menuOpen = false })
    }
}

/** Строка страны: код, отметка «рекомендуем»; недоступная страна не выбирается. */
@Composable
private fun CountryRow(country: Country, selected: Boolean, onSelect: () -> Unit) {
    val shape = RoundedCornerShape(SfRadius.control)
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (country.available) 1f else 0.4f)
            .background(if (selected) SfCard2 else Color.Transparent, shape)
            .sfFocusRing()
            .selectable(selected = selected, enabled = country.available, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = SfSpacing.md, vertical = SfSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SfSpacing.sm),
    ) {
        Text(country.code, color = SfText, style = SfType.bodyStrong)
        if (country.recommended) Text("★ рекомендуем", color = SfSignal, style = SfType.caption)
        if (!country.available) Text("недоступна", color = SfTextSecondary, style = SfType.caption)
        // The weighted spacer pushes the check mark to the right edge.
        Spacer(Modifier.weight(1f))
        if (selected) Text("✓", color = SfSignal, style = SfType.bodyStrong)
    }
}

@Composable
private fun KeyValue(key: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(key, color = SfTextSecondary, style = SfType.caption)
        Text(value, color = SfText, style = SfType.bodyStrong)
    }
}
