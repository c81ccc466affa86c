// Stand-in for libbox OverrideOptions (no members are used by the app).
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
