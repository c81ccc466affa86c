// Stand-in for libbox RoutePrefix: one address/prefix pair.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }

    public String address() { return address; }
    public int prefix() { return prefix; }
}
