/*
 * Describes a country by code; available defaults to true when a caller omits it.
 */
package ru.quarono.app.net

data class Country(val code: String, val recommended: Boolean, val available: Boolean = true)
