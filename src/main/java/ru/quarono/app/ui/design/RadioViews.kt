/*
 * Draws two Compose pieces: a looping loader made of a dot and two quarter arcs, and a large round
 * connect dial whose glow, rings, body gradient, label color and clickability all depend on
 * DialState. Each piece drives its motion from one rememberInfiniteTransition and reads the
 * animated values while drawing or building modifiers, so it updates every frame. While the state
 * is Connecting, the dial shows the loader inside its body.
 */
package ru.quarono.app.ui.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sin
import ru.quarono.app.ui.theme.SfSpacing
import ru.quarono.app.ui.theme.SfType
import ru.quarono.app.ui.theme.SfPrimary
import ru.quarono.app.ui.theme.SfSignal
import ru.quarono.app.ui.theme.SfTextSecondary

/**
 * Пульсирующий прогресс подключения к станции: точка и две дуги плавно загораются по очереди.
 * Один InfiniteTransition.
 */
@Composable
fun RadioLoader(
    loaderSize: Dp = 64.dp,
    colors: List<Color> = listOf(SfPrimary, Color(0xFF7D75FF), SfSignal),
    modifier: Modifier = Modifier,
) {
    // phase runs linearly from 0 to 1 every 2100 ms, then jumps back to 0.
    val t = rememberInfiniteTransition(label = "radio")
    val phase = t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2100, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    Canvas(modifier.size(loaderSize)) {
        // Shapes are laid out on a 100×100 grid scaled to the smaller side. With the center at
        // (28, 75), the outer arc of radius 56 reaches y=19 at the top and x=84 on the right, so
        // it stays inside the square even with its stroke.
        val scale = min(size.width, size.height) / 100f
        val center = Offset(28f * scale, 75f * scale)
        // The sine is shifted by -π/2, so an element is dimmest when phase equals its offset and
        // brightest half a cycle later. The alpha spans 0.18 to 1.0: at offset 0, phase 0 gives
        // 0.18 and phase 0.5 gives 1.0.
        fun opacity(offset: Float): Float {
            val s = sin((phase.value - offset) * 2f * Math.PI - Math.PI / 2) * 0.5 + 0.5
            return (0.18 + 0.82 * s).toFloat()
        }
        // colors needs at least three entries: index 0 for the dot and indexes 1 and 2 for the
        // arcs. A shorter list fails with an index error here.
        drawCircle(colors[0].copy(alpha = opacity(0f)), 11f * scale, center)
        // Each arc sweeps from -90° (top) through 90° to the right. Arc i lags the dot by
        // 0.124·(i+1) of a cycle, about 260 ms per step at 2100 ms, so the brightness moves
        // outward.
        listOf(28f, 56f).forEachIndexed { i, r ->
            drawArc(
                colors[i + 1].copy(alpha = opacity(0.124f * (i + 1))),
                -90f, 90f, false,
                Offset(center.x - r * scale, center.y - r * scale),
                Size(r * 2f * scale, r * 2f * scale),
                style = Stroke(10f * scale, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Большая круглая «ручка коннекта»: шар с градиентом по состоянию,
 * вокруг — «дышащее» свечение; пульсации расходятся во всех состояниях, кроме Inactive.
 */
@Composable
fun ConnectDial(
    state: DialState,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // tint fades over 550 ms between SfSignal for On and SfPrimary for every other state. The glow
    // and rings are drawn in it.
    val tint = animateColorAsState(if (state == DialState.On) SfSignal else SfPrimary, tween(550), label = "accent").value
    val t = rememberInfiniteTransition(label = "dial")
    // breathe swings 0→1→0 at 3800 ms per direction; ripple ramps from 0 to 1 every 3400 ms.
    val breathe = t.animateFloat(0f, 1f, infiniteRepeatable(tween(3800), RepeatMode.Reverse), label = "breathe")
    val ripple = t.animateFloat(0f, 1f, infiniteRepeatable(tween(3400, easing = LinearEasing), RepeatMode.Restart), label = "ripple")

    // When active, the glow scale moves between 0.9 and 1.06 and its alpha between 0.14 and 0.30.
    // Inactive pins them at 0.9 and 0.06.
    Box(modifier.size(192.dp), contentAlignment = Alignment.Center) {
        // фон-свечение, «дышит» в активных состояниях
        Box(
            Modifier
                .size(148.dp)
                .scale(0.9f + if (state != DialState.Inactive) 0.16f * breathe.value else 0f)
                .blur(40.dp)
                .background(tint.copy(alpha = if (state != DialState.Inactive) 0.14f + 0.16f * breathe.value else 0.06f), CircleShape))
        // пульсации — во всех состояниях, кроме Inactive
        if (state != DialState.Inactive) {
            Canvas(Modifier.size(192.dp)) {
                val ringIntensity = 0.5f
                // The three rings are a third of a cycle apart. k = (ripple + i/3) mod 1 grows the
                // radius from 0.72 to 1.28 of half the smaller side and fades the alpha from 0.5
                // to 0. For example, ripple 0.5 with i=2 gives k≈0.167.
                repeat(3) { i ->
                    val k = ((ripple.value + i / 3f) % 1f)
                    drawCircle(tint.copy(alpha = ringIntensity * (1f - k)),
                        radius = size.minDimension / 2f * (0.72f + 0.56f * k),
                        style = Stroke(width = 2.dp.toPx()))
                }
            }
        }
        // корпус ручки: градиент зависит от состояния
        val bodyBrush = when (state) {
            // Inactive repeats one color, so its body is a flat fill. Any state other than On and
            // Inactive gets the violet gradient.
            DialState.On -> Brush.radialGradient(listOf(Color(0xFF4BE6D8), Color(0xFF18B8AC)))
            DialState.Inactive -> Brush.radialGradient(listOf(Color(0xFF2A2F4D), Color(0xFF2A2F4D)))
            else -> Brush.radialGradient(listOf(Color(0xFF8078FF), Color(0xFF5A4FF0)))
        }
        val labelColor = when (state) {
            DialState.On -> Color(0xFF04211F)
            DialState.Inactive -> SfTextSecondary
            else -> Color.White
        }
        // The source is kept across recompositions. The unbounded ripple's 63.dp radius is half of
        // the 126.dp body, and clicks are disabled while Inactive.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .size(126.dp)
                .background(bodyBrush, CircleShape)
                .sfFocusRing(CircleShape, Color.White, 3.dp)
                .clickable(interactionSource = interaction, indication = ripple(bounded = false, radius = 63.dp),
                    enabled = state != DialState.Inactive, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // While Connecting, a 58.dp loader in lighter colors takes the place of the title.
            if (state == DialState.Connecting) {
                RadioLoader(58.dp, listOf(Color.White, Color(0xFFD8D4FF), Color(0xFF9FF3EC)))
            } else {
                // The title is capped at one line.
                Text(
                    title,
                    color = labelColor,
                    style = SfType.manrope(14, FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = SfSpacing.md),
                )
            }
        }
    }
}
