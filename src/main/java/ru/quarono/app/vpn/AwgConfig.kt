/*
 * Turns a transport description and a private key into an AmneziaWG Config. It renders INI-style
 * text with an [Interface] and a [Peer] section, then hands that text to Config.parse.
 */
package ru.quarono.app.vpn

import java.io.BufferedReader
import java.io.StringReader

import org.amnezia.awg.config.Config

import ru.quarono.app.net.AmneziaTransport

/** Сборка конфигурации AmneziaWG из параметров транспорта. */
object AwgConfig {
    fun build(t: AmneziaTransport, privateKeyBase64: String): Config {
        val text = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKeyBase64")
            appendLine("Address = ${t.address}")
            // The DNS line is left out when the list is empty, but the AllowedIPs line below is
            // written even when its list is empty.
            if (t.dns.isNotEmpty()) appendLine("DNS = ${t.dns.joinToString(", ")}")
            appendLine("Jc = ${t.jc}")
            appendLine("Jmin = ${t.jmin}")
            appendLine("Jmax = ${t.jmax}")
            appendLine("S1 = ${t.s1}")
            appendLine("S2 = ${t.s2}")
            appendLine("H1 = ${t.h1}")
            appendLine("H2 = ${t.h2}")
            appendLine("H3 = ${t.h3}")
            appendLine("H4 = ${t.h4}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${t.serverPublicKey}")
            appendLine("Endpoint = ${t.endpoint}")
            appendLine("AllowedIPs = ${t.allowedIps.joinToString(", ")}")
            // The keepalive is fixed at 25 seconds and is not taken from the transport.
            appendLine("PersistentKeepalive = 25")
        }
        return Config.parse(BufferedReader(StringReader(text)))
    }
}
