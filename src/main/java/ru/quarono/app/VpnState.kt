package ru.quarono.app

/** Положение переключателя VPN. */
enum class VpnState { Off, Connecting, On }
