// Stand-in for the sing-box libbox binding (io.nekohasekai.libbox.Libbox): process setup and the
// command server factory. No proxy core inside.
package io.nekohasekai.libbox;

public final class Libbox {
    private static SetupOptions setupOptions;
    private static volatile String lastConfig;

    private Libbox() {}

    public static synchronized void setup(SetupOptions options) throws Exception {
        setupOptions = options;
    }

    public static synchronized void setLocale(String value) {}

    public static synchronized CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        if (setupOptions == null) throw new IllegalStateException("libbox: setup not called");
        return new CommandServer(platform);
    }

    /** Test hook: the last config accepted by CommandServer.startOrReloadService, or null. */
    public static String getLastConfig() { return lastConfig; }

    static void setLastConfig(String config) { lastConfig = config; }
}
