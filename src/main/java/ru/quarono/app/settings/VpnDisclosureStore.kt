package ru.quarono.app.settings

import android.content.Context

/**
 * Какую версию раскрытия о VPN пользователь уже принял. Если поднять
 * [DISCLOSURE_VERSION], ранее принятое раскрытие перестаёт считаться принятым.
 */
class VpnDisclosureStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing value reads as 0, which counts as not accepted, and an older saved version also
     * fails this check.
     */
    fun isAccepted(): Boolean = prefs.getInt(KEY_ACCEPTED_VERSION, 0) >= DISCLOSURE_VERSION

    fun accept() {
        prefs.edit().putInt(KEY_ACCEPTED_VERSION, DISCLOSURE_VERSION).apply()
    }

    private companion object {
        const val PREFS = "quarono_vpn_disclosure"
        const val KEY_ACCEPTED_VERSION = "accepted_version"
        /**
         * Must stay above 0, or isAccepted is true before accept is ever called.
         */
        const val DISCLOSURE_VERSION = 1
    }
}
