// Stand-in for the libbox PlatformInterface binding: what the app provides to the core.
package io.nekohasekai.libbox;

/**
 * Declares what the platform side supplies to the core: opening a TUN device, listing and watching
 * network interfaces, notifications and connection-owner lookups.
 */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    void autoDetectInterfaceControl(int fd) throws Exception;
    boolean useProcFS();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    void clearDNSCache();
    boolean usePlatformAutoDetectInterfaceControl();
    boolean includeAllNetworks();
    void sendNotification(Notification notification) throws Exception;
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;
    boolean underNetworkExtension();
    WIFIState readWIFIState();
    LocalDNSTransport localDNSTransport();
    StringIterator systemCertificates();
}
