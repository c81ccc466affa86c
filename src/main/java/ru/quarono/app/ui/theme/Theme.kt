/*
 * Builds the app's Material 3 theme from two parts: a dark colour scheme mapped from the palette
 * constants, and a typography set that copies Material's defaults with only the font family
 * switched to Manrope. QuaroNoTheme passes both to MaterialTheme for its content.
 */
package ru.quarono.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * Colour slots not listed here keep darkColorScheme's defaults.
 */
private val QuaroNoColors = darkColorScheme(
    primary = SfPrimary,
    onPrimary = Color.White,
    secondary = SfSignal,
    background = SfBackground,
    onBackground = SfText,
    surface = SfCard,
    onSurface = SfText,
    error = SfDanger,
)

/**
 * copy keeps every other property of the style and changes only the font family.
 */
private fun TextStyle.withManrope() = copy(fontFamily = Manrope)

/**
 * Starts from a default Typography so each of the fifteen styles keeps its default size, weight
 * and spacing.
 */
private val QuaroNoTypography = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.withManrope(),
        displayMedium = t.displayMedium.withManrope(),
        displaySmall = t.displaySmall.withManrope(),
        headlineLarge = t.headlineLarge.withManrope(),
        headlineMedium = t.headlineMedium.withManrope(),
        headlineSmall = t.headlineSmall.withManrope(),
        titleLarge = t.titleLarge.withManrope(),
        titleMedium = t.titleMedium.withManrope(),
        titleSmall = t.titleSmall.withManrope(),
        bodyLarge = t.bodyLarge.withManrope(),
        bodyMedium = t.bodyMedium.withManrope(),
        bodySmall = t.bodySmall.withManrope(),
        labelLarge = t.labelLarge.withManrope(),
        labelMedium = t.labelMedium.withManrope(),
        labelSmall = t.labelSmall.withManrope(),
    )
}

@Composable
fun QuaroNoTheme(content: @Composable () -> Unit) {
    // Every screen inside QuaroNoTheme gets these colors and fonts through MaterialTheme.
    MaterialTheme(
        colorScheme = QuaroNoColors,
        typography = QuaroNoTypography,
        content = content,
    )
}
