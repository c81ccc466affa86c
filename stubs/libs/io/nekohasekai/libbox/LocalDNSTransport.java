// Stand-in for libbox LocalDNSTransport (no members are used by the app).
package io.nekohasekai.libbox;

public final class LocalDNSTransport {
}
