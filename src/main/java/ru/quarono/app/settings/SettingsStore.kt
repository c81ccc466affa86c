package ru.quarono.app.settings

import android.content.Context

/**
 * Простое клиентское хранилище пользовательских настроек на SharedPreferences.
 */
class SettingsStore(context: Context) {

    /**
     * Application context, so the store keeps no Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Раздельный режим для локальных сайтов. По умолчанию выключен.
     */
    var splitLocalSites: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_LOCAL, false)
        set(value) = prefs.edit().putBoolean(KEY_SPLIT_LOCAL, value).apply()

    private companion object {
        // Renaming this file name or the key below loses values already saved on devices.
        const val PREFS = "quarono_settings"
        const val KEY_SPLIT_LOCAL = "split_local_sites"
    }
}
