/*
 * Holds the settings for one Reality transport: server endpoint, uuid, public key, short id,
 * server name, fingerprint and flow, none of them optional.
 */
package ru.quarono.app.net

data class RealityTransport(
    val server: String,
    val port: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val serverName: String,
    val fingerprint: String,
    val flow: String,
)
