/*
 * Holds an account profile; isAdmin is recomputed from role on each read and matches "admin" in
 * any letter case.
 */
package ru.quarono.app.net

data class Me(val id: String, val email: String, val role: String, val hasPassword: Boolean) {
    val isAdmin: Boolean get() = role.equals("admin", ignoreCase = true)
}
