// Robolectric shadow for VpnService.Builder: establish() hands out a pipe standing in for the TUN device; string
// addresses/routes/DNS (whose real parsing needs Android's libcore) are only recorded.
// Use with @Config(shadows = ShadowVpnServiceBuilder.class).
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The other (write) end of the last established "TUN". */
    public static volatile ParcelFileDescriptor peer;
    /** What the last established builder was given, as "addr/prefix" (dns: plain addresses). */
    public static volatile List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dnsServers = new ArrayList<>();

    @RealObject private VpnService.Builder builder;
    private final List<String> addr = new ArrayList<>(), route = new ArrayList<>(), dns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addr.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        route.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        addresses = addr;
        routes = route;
        dnsServers = dns;
        ParcelFileDescriptor[] p = ParcelFileDescriptor.createPipe();
        peer = p[1];
        return p[0];
    }
}
