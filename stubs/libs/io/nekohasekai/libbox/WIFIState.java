// Stand-in for libbox WIFIState (no members are used by the app).
package io.nekohasekai.libbox;

public final class WIFIState {
}
