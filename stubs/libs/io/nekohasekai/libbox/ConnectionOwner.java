// Stand-in for libbox ConnectionOwner (no members are used by the app).
package io.nekohasekai.libbox;

public final class ConnectionOwner {
}
