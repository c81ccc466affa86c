package ru.quarono.app

/** Вошёл ли пользователь. */
enum class AuthState { Unauthenticated, Authenticated }
