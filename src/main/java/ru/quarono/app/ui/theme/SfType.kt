package ru.quarono.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Текстовые стили на шрифте Manrope; отличаются только весом и размером.
 */
object SfType {
    /**
     * size is in sp, so it scales with the system font setting. For example, manrope(13) gives
     * 13.sp.
     */
    fun manrope(size: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = Manrope)

    /**
     * fontFamily is set on each style, so these styles stay in Manrope even outside QuaroNoTheme.
     */
    val title = manrope(28, FontWeight.ExtraBold)      // заголовок экрана
    val h2 = manrope(20, FontWeight.Bold)              // заголовок секции
    val body = manrope(16)                             // обычный текст
    val bodyStrong = manrope(16, FontWeight.SemiBold)
    val caption = manrope(13, FontWeight.Medium)       // второстепенный текст
    val label = manrope(12, FontWeight.Bold)
}
