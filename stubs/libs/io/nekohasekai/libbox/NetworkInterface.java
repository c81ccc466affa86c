// Stand-in for libbox NetworkInterface: one network as the platform reports it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int type;
    public StringIterator addresses;
    private int mtu;
    private StringIterator dnsServer;
    private int flags;
    private boolean metered;

    public void setMTU(int v) { mtu = v; }
    public void setDNSServer(StringIterator v) { dnsServer = v; }
    public void setFlags(int v) { flags = v; }
    public void setMetered(boolean v) { metered = v; }
}
