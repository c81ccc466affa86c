package ru.quarono.app.net

/** Пара токенов сессии. */
data class Tokens(val accessToken: String, val refreshToken: String)
