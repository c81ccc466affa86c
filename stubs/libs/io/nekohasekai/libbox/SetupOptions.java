// Stand-in for libbox SetupOptions: paths and settings for Libbox.setup.
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath, workingPath, tempPath;
    public int commandServerListenPort, logMaxLines;
    public boolean debug;
}
