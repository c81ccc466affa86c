// Stand-in for libbox TunOptions: TUN settings taken from the config's tun inbound.
package io.nekohasekai.libbox;

import java.util.Collections;
import java.util.List;

public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4, inet6;
    private final String dns;

    TunOptions(int mtu, boolean autoRoute, List<RoutePrefix> inet4, List<RoutePrefix> inet6, String dns) {
        this.mtu = mtu;
        this.autoRoute = autoRoute;
        this.inet4 = inet4;
        this.inet6 = inet6;
        this.dns = dns;
    }

    public int getMtu() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }
    // Route lists are left empty: the platform then routes everything.
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(Collections.emptyList()); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(Collections.emptyList()); }
    public RoutePrefixIterator getInet4RouteRange() { return new RoutePrefixIterator(Collections.emptyList()); }
    public RoutePrefixIterator getInet6RouteRange() { return new RoutePrefixIterator(Collections.emptyList()); }
    /** DNS is served at the TUN's own IPv4 address (empty when it has none). */
    public StringBox getDNSServerAddress() { return new StringBox(dns); }
}
