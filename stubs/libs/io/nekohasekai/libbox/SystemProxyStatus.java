// Stand-in for libbox SystemProxyStatus (no members are used by the app).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
