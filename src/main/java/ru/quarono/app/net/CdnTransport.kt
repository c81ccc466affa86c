/*
 * Immutable holder for one CDN transport's endpoint, TLS name, HTTP path and Host, mode and
 * padding settings; equality compares every field.
 */
package ru.quarono.app.net

data class CdnTransport(
    val server: String,
    val port: Int,
    val uuid: String,
    val sni: String,
    val path: String,
    val host: String,              // HTTP Host header
    val mode: String,
    // obfuscation
    val xPaddingBytes: String,
    val xPaddingObfsMode: Boolean,
    val xPaddingKey: String,
    val xPaddingHeader: String,
    val xPaddingPlacement: String,
    val xPaddingMethod: String,
    val uplinkHttpMethod: String,
)
