// Stand-in for libbox Notification (no members are used by the app).
package io.nekohasekai.libbox;

public final class Notification {
}
