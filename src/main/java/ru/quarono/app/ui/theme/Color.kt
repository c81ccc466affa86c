/*
 * Defines the dark palette as ARGB constants; SfLine is the secondary text colour at low alpha.
 */
package ru.quarono.app.ui.theme

import androidx.compose.ui.graphics.Color

val SfBackground = Color(0xFF0B0D1C)
val SfCard = Color(0xFF171A31)
val SfCard2 = Color(0xFF1E2340)
val SfPrimary = Color(0xFF665CFF)
val SfSignal = Color(0xFF24D6C8)
val SfText = Color(0xFFF5F6FF)
val SfTextSecondary = Color(0xFF9298B8)
val SfDanger = Color(0xFFFF5C70)
val SfLine = Color(0x249298B8)
