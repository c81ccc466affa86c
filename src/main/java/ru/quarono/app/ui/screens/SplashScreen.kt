/*
 * Draws a splash screen with a background, a centered logo mark and wordmark, and a bottom loader,
 * all fading in together. One flag is flipped after the first composition. It drives two 500 ms
 * animations, alpha from 0 to 1 and scale from 0.86 to 1, which the children read through their
 * modifiers.
 */
package ru.quarono.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import ru.quarono.app.ui.design.RadioLoader
import ru.quarono.app.ui.design.QuaroNoMark
import ru.quarono.app.ui.design.QuaroNoWordmark
import ru.quarono.app.ui.design.SfScreenBackground
import ru.quarono.app.ui.theme.SfSpacing

/** Экран-заставка с плавным появлением логотипа. */
@Composable
fun SplashScreen() {
    // Starts false so the first frame draws at the start values. Flipping it inside
    // LaunchedEffect(Unit) changes both targets once, when the screen first enters composition,
    // and that starts the animations.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }
    val fadeAlpha by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(500), label = "splashAlpha",
    )
    // Only the mark uses this scale; the wordmark and the loader just fade.
    val scale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.86f,
        animationSpec = tween(500), label = "splashScale",
    )
    // The background is drawn first, so the column paints over it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SfScreenBackground()
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Together with the equal-weight spacer below, this splits the spare height evenly, so
            // the logo group sits midway in the space above the loader rather than at the exact
            // screen center.
            Spacer(Modifier.weight(1f))
            // Логотип и вордмарк по центру экрана.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                QuaroNoMark(size = 96.dp, modifier = Modifier.scale(scale).alpha(fadeAlpha))
                Spacer(Modifier.size(SfSpacing.base))
                QuaroNoWordmark(size = 30, modifier = Modifier.alpha(fadeAlpha))
            }
            Spacer(Modifier.weight(1f))
            // Индикатор загрузки внизу экрана.
            RadioLoader(
                modifier = Modifier
                    .alpha(fadeAlpha)
                    .padding(bottom = SfSpacing.xl * 2),
                loaderSize = 56.dp,
            )
        }
    }
}
