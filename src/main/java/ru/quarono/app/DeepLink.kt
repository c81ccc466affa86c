package ru.quarono.app

import android.content.Intent

/**
 * Возврат с оплаты: quarono://payment/return. Если модели ещё нет, сигнал ждёт [consumePending].
 */
object DeepLink {
    var onPaid: (() -> Unit)? = null
    private var pending = false

    /** MainActivity hands every incoming intent here; anything but the payment return is ignored. */
    fun handle(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        if (uri.scheme != "quarono" || uri.host != "payment" || uri.path != "/return") return
        val listener = onPaid
        if (listener != null) listener() else pending = true
    }

    /** True once for a payment return that arrived while no model listened. */
    fun consumePending(): Boolean = pending.also { pending = false }
}
