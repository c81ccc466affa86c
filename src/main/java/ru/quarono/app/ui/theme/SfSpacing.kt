/*
 * Holds the spacing scale, from 4 dp up to 32 dp.
 */
package ru.quarono.app.ui.theme

import androidx.compose.ui.unit.dp

/** Отступы: шаг кратен 4. */
object SfSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val base = 16.dp
    val lg = 24.dp
    val xl = 32.dp
}
