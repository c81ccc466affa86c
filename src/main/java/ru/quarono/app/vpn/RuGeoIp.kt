package ru.quarono.app.vpn

import android.content.Context
import java.util.zip.GZIPInputStream

/** IPv4-сети РФ, которые сплит-режим пускает мимо туннеля (asset ru_cidrs.txt.gz, по CIDR на строку). */
object RuGeoIp {
    @Volatile private var cached: List<String>? = null

    /** Read from the asset once per process. */
    fun cidrs(context: Context): List<String> = cached
        ?: context.assets.open("ru_cidrs.txt.gz").use { GZIPInputStream(it).bufferedReader().readLines() }
            .filter { it.isNotBlank() }
            .also { cached = it }
}
