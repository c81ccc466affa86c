// Stand-in for libbox NetworkInterface: one network as the platform reports it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int type;
    private StringIterator addresses;
    private int mtu;
    private StringIterator dnsServer;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    public int getType() { return type; }
    public void setType(int v) { type = v; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public void setMTU(int v) { mtu = v; }
    public void setDNSServer(StringIterator v) { dnsServer = v; }
    public void setFlags(int v) { flags = v; }
    public void setMetered(boolean v) { metered = v; }
}
