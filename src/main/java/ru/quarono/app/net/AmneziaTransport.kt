package ru.quarono.app.net

/**
 * One AmneziaWG route; jc..h4 are the obfuscation values written into the config as they are.
 */
data class AmneziaTransport(
    val serverPublicKey: String,
    val endpoint: String,
    val address: String,
    val dns: List<String>,
    val allowedIps: List<String>,
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long,
)
