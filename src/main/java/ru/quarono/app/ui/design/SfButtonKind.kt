package ru.quarono.app.ui.design

/** Роли кнопки приложения. */
enum class SfButtonKind {
    Primary,
    Signal,
    Ghost,
}
