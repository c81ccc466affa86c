// Stand-in for the libbox CommandServerHandler binding: service control requests from the core.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;
    void serviceStop() throws Exception;
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void writeDebugMessage(String message);
}
