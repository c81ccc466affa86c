/*
 * Renders a stateless inline update notice that holds no visibility flag of its own. Taps are only
 * forwarded to the two callbacks, so the caller decides whether to start the update and must stop
 * composing the banner to hide it.
 */
package ru.quarono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.quarono.app.ui.design.sfFocusRing
import ru.quarono.app.ui.theme.SfRadius
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfType
import ru.quarono.app.ui.theme.SfCard
import ru.quarono.app.ui.theme.SfLine
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary

/** Баннер «Вышло обновление»: инлайн-карточка с кнопкой «Обновить» и кнопкой закрытия, обе с sfFocusRing. */
@Composable
fun UpdateBanner(onUpdate: () -> Unit, onDismiss: () -> Unit) {
    // Modifier order matters here. The first padding is an outer margin, clip and background give
    // a rounded fill, the border reuses the same shape, and the last padding is the inner content
    // inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SfSpacing.base, vertical = SfSpacing.sm)
            .clip(RoundedCornerShape(SfRadius.control))
            .background(SfCard)
            .border(1.dp, SfLine, RoundedCornerShape(SfRadius.control))
            .padding(horizontal = SfSpacing.base, vertical = SfSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SfSpacing.md),
    ) {
        // weight(1f) gives the text column only the width left after both buttons are measured, so
        // a long caption wraps instead of squeezing the buttons.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is capped at one line, while the caption below has no limit and may wrap
            // onto several lines.
            Text("Вышло обновление", style = SfType.bodyStrong, color = SfText, maxLines = 1)
            Text("Обновите приложение — так защита работает стабильнее.", style = SfType.caption, color = SfTextSecondary)
        }
        // Padding comes after clickable, so the padded area is part of the tap target, and the
        // earlier clip keeps the press indication inside the rounded corners.
        Text(
            "Обновить",
            style = SfType.manrope(14, FontWeight.Bold),
            color = SfPrimary,
            modifier = Modifier
                .clip(RoundedCornerShape(SfRadius.small))
                .sfFocusRing()
                .clickable(onClick = onUpdate)
                .padding(horizontal = SfSpacing.md, vertical = SfSpacing.sm),
        )
        // Uses the same modifier chain as the update button but narrower horizontal padding.
        Text(
            "✕",
            style = SfType.manrope(16, FontWeight.Bold),
            color = SfTextSecondary,
            modifier = Modifier
                .clip(RoundedCornerShape(SfRadius.small))
                .sfFocusRing()
                .clickable(onClick = onDismiss)
                .padding(horizontal = SfSpacing.sm, vertical = SfSpacing.sm),
        )
    }
}
