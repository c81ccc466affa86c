/*
 * Shared Compose building blocks styled from the theme tokens: a full-screen ambient background,
 * card and focus-ring modifiers, a gradient button, an uppercase section label, a single-line
 * input, and the brand mark, wordmark and lockup. Styling is layered outside stock widgets.
 * SfButton paints its own fill and borders on a wrapping Box and makes the inner Material Button
 * transparent, and one shared interaction source lets press and focus drive both layers.
 * SfTextField and sfFocusRing each keep a local focused flag, set from onFocusChanged, which
 * changes or adds a border on the next recomposition. QuaroNoLockup places QuaroNoMark and
 * QuaroNoWordmark side by side.
 */
package ru.quarono.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.quarono.app.R
import ru.quarono.app.ui.theme.SfBackground
import ru.quarono.app.ui.theme.SfCard
import ru.quarono.app.ui.theme.SfLine
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfRadius
import ru.quarono.app.ui.theme.SfSignal
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfText
import ru.quarono.app.ui.theme.SfTextSecondary
import ru.quarono.app.ui.theme.SfType

/** Ambient background: deep base plus two soft accent blooms. */
@Composable
fun SfScreenBackground(modifier: Modifier = Modifier) {
    // The base colour fills the box first, then drawBehind paints two radial blooms over it,
    // beneath any content. Each gradient fades to transparent, so only the area inside its radius
    // is tinted.
    Box(
        modifier
            .fillMaxSize()
            .background(SfBackground)
            .drawBehind {
                // Primary bloom centred near the top-left, slightly above the top edge. On a 400
                // by 800 px box the centre is (48, -64), so only the lower part of the circle
                // shows.
                drawRect(
                    Brush.radialGradient(
                        listOf(SfPrimary.copy(alpha = 0.16f), Color.Transparent),
                        center = Offset(size.width * 0.12f, -size.height * 0.08f),
                        radius = 540.dp.toPx(),
                    ),
                )
                // Signal bloom centred on the right edge just below the top, with a smaller radius
                // and lower alpha than the first. It is drawn second, so it lies over the first
                // where they overlap.
                drawRect(
                    Brush.radialGradient(
                        listOf(SfSignal.copy(alpha = 0.08f), Color.Transparent),
                        center = Offset(size.width, size.height * 0.06f),
                        radius = 440.dp.toPx(),
                    ),
                )
            },
    )
}

/** A card surface: card fill and a 1dp line border, padded inside. */
fun Modifier.sfCard(padding: Dp = SfSpacing.base): Modifier =
    this
        .background(SfCard, RoundedCornerShape(SfRadius.card))
        .border(1.dp, SfLine, RoundedCornerShape(SfRadius.card))
        .padding(padding)

/** Visible focus ring: accent stroke while focused, nothing otherwise. */
fun Modifier.sfFocusRing(
    shape: Shape = RoundedCornerShape(SfRadius.control),
    color: Color = SfSignal,
    width: Dp = 2.dp,
): Modifier = composed {
    // composed gives each element that uses this modifier its own remembered flag. A plain
    // Modifier factory cannot call remember.
    var focused by remember { mutableStateOf(false) }
    // hasFocus is true when this node or any child has focus, so the ring also shows when focus
    // sits inside a wrapped control. The border is added only while focused; otherwise an empty
    // Modifier leaves the chain unchanged.
    this
        .onFocusChanged { focused = it.hasFocus }
        .then(if (focused) Modifier.border(width, color, shape) else Modifier)
}

/**
 * Full-width button in three kinds. The wrapping Box draws the kind's fill, the pressed and
 * disabled dimming, and the focus or ghost border. The inner Material Button supplies click
 * handling and content colour over a transparent container.
 */
@Composable
fun SfButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: SfButtonKind = SfButtonKind.Primary,
    enabled: Boolean = true,
) {
    // The same interaction source is passed to the inner Button and read here, so press and focus
    // events from the Button drive the outer Box's scale, alpha and border.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(SfRadius.control)
    val brush = when (kind) {
        SfButtonKind.Primary -> Brush.verticalGradient(listOf(Color(0xFF7169FF), Color(0xFF5A4FF0)))
        SfButtonKind.Signal -> Brush.verticalGradient(listOf(Color(0xFF2EE0D2), Color(0xFF16B6AA)))
        // Ghost has no fill; its outline comes from the 1dp line border below.
        SfButtonKind.Ghost -> SolidColor(Color.Transparent)
    }
    val contentColor = when (kind) {
        SfButtonKind.Primary -> Color.White
        SfButtonKind.Signal -> Color(0xFF04211F)
        SfButtonKind.Ghost -> SfText
    }
    Box(
        modifier
            .fillMaxWidth()
            .scale(if (pressed) 0.99f else 1f)
            .alpha(
                when {
                    // Disabled is checked first, so a disabled button stays at 0.4 alpha even if a
                    // press is reported.
                    !enabled -> 0.4f
                    pressed -> 0.85f
                    else -> 1f
                },
            )
            .background(brush, shape)
            .then(
                if (focused) {
                    // The focus border takes precedence over the ghost outline. Signal gets a
                    // white ring; the other kinds use SfSignal.
                    Modifier.border(2.dp, if (kind == SfButtonKind.Signal) Color.White else SfSignal, shape)
                } else if (kind == SfButtonKind.Ghost) {
                    Modifier.border(1.dp, SfLine, shape)
                } else {
                    Modifier
                },
            ),
    ) {
        // Both container colours are transparent so the Box's gradient shows through. Only the
        // text colour changes when disabled.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = contentColor,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = SfTextSecondary,
            ),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 15.dp),
            interactionSource = interaction,
        ) {
            // The style is built at size 16, then its font size is overridden to 15.5sp.
            Text(text, style = SfType.manrope(16, FontWeight.Bold).copy(fontSize = 15.5.sp))
        }
    }
}

@Composable
fun SfSectionLabel(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased before display, and extra letter spacing is added to the label style.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = SfTextSecondary,
        style = SfType.label.copy(letterSpacing = 1.2.sp),
    )
}

/** Themed input: default 1dp line border that lifts to primary on focus. */
@Composable
fun SfTextField(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Focus is tracked from the inner field's focus events and only switches the border colour
    // from SfLine to SfPrimary.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(SfRadius.control)
    Box(
        modifier
            .fillMaxWidth()
            .background(SfCard, shape)
            .border(1.dp, if (focused) SfPrimary else SfLine, shape)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // LocalTextStyle is provided for content composed inside, such as the trailing slot. The
        // field and the placeholder set their styles explicitly.
        CompositionLocalProvider(
            LocalTextStyle provides SfType.manrope(15, FontWeight.Medium),
        ) {
            // Single-line field controlled by the caller: edits go to onValueChange, and the shown
            // text follows value.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                cursorBrush = SolidColor(SfPrimary),
                textStyle = SfType.manrope(15, FontWeight.Medium).copy(color = SfText),
                visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // The placeholder is drawn under the inner field in the same box and
                            // only while value is empty, so it disappears once value holds text.
                            if (value.isEmpty()) {
                                Text(placeholder, color = SfTextSecondary, style = SfType.manrope(15, FontWeight.Medium))
                            }
                            inner()
                        }
                        // The trailing slot is optional. When given, it sits after a 10dp gap, and
                        // the weighted text box takes the remaining width.
                        if (trailing != null) {
                            Spacer(Modifier.width(10.dp))
                            trailing()
                        }
                    }
                },
            )
        }
    }
}

@Composable
fun QuaroNoMark(size: Dp = 26.dp, modifier: Modifier = Modifier) {
    // A null content description marks the image as decorative for accessibility services.
    Image(
        painter = painterResource(R.drawable.quarono_logo),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

@Composable
fun QuaroNoWordmark(size: Int = 19, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // Both parts share one style at the given size with slight negative letter spacing; only
        // the colour differs.
        val style = SfType.manrope(size, FontWeight.ExtraBold).copy(letterSpacing = (-0.2).sp)
        Text("Safe ", color = SfText, style = style)
        Text("FM", color = SfSignal, style = style)
    }
}

@Composable
fun QuaroNoLockup(
    markSize: Dp = 24.dp,
    wordmarkSize: Int = 19,
    modifier: Modifier = Modifier,
) {
    // Mark and wordmark are centred vertically with a 9dp spacer between them. The caller's
    // modifier applies to the row, not to either part.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        QuaroNoMark(markSize)
        Spacer(Modifier.size(9.dp))
        QuaroNoWordmark(wordmarkSize)
    }
}
