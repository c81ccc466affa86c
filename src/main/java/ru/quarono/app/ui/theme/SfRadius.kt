/*
 * Holds the corner radii for cards, controls and small elements.
 */
package ru.quarono.app.ui.theme

import androidx.compose.ui.unit.dp

/** Радиусы скругления. */
object SfRadius {
    val card = 16.dp
    val control = 14.dp
    val small = 10.dp
}
