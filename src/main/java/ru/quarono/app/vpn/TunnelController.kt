package ru.quarono.app.vpn

/**
 * Процессная запись о живом туннеле: пересозданная AppModel берёт из неё положение переключателя.
 */
object TunnelController {
    @Volatile var active = false; private set
    @Volatile var status: String? = null; private set
    @Volatile var countryCode: String? = null; private set

    /** Called by [markDown] when a tunnel that was marked up goes down. */
    var onDisconnect: (() -> Unit)? = null

    fun markUp(status: String, countryCode: String?) {
        this.status = status
        this.countryCode = countryCode
        active = true
    }

    /** Clears the record; only a drop of an active tunnel reaches [onDisconnect]. */
    fun markDown() {
        val was = active
        active = false
        status = null
        countryCode = null
        if (was) onDisconnect?.invoke()
    }
}
