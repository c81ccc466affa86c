package ru.quarono.app.util

import android.util.Log
import ru.quarono.app.BuildConfig

/** Debug logging; silent in release builds. */
object Dbg {
    fun i(tag: String, message: String) {
        if (BuildConfig.DEBUG) Log.i(tag, message)
    }
}
