package ru.quarono.app.net

/** Последняя версия приложения по данным сервера. */
data class AppVersionInfo(val latestCode: Int, val downloadUrl: String, val mandatory: Boolean)
