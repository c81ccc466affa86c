package ru.quarono.app.ui.design

/**
 * Состояния центральной кнопки подключения.
 */
enum class DialState { Off, Connecting, On, Inactive }
