/*
 * Groups the session, node and country ids with the transports used to connect; the reality and
 * cdn entries may be null.
 */
package ru.quarono.app.net

data class ConnectResult(
    val sessionId: String,
    val nodeId: String,
    val countryCode: String,
    val transports: List<AmneziaTransport>,
    val reality: RealityTransport?,
    val cdn: CdnTransport?,
)
