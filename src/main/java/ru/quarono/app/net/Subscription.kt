package ru.quarono.app.net

/** Состояние подписки/триала пользователя. */
data class Subscription(
    val status: String,
    val expiresAt: String,
    val isTrial: Boolean = false,
)
