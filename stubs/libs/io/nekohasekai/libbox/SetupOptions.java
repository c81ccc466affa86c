// Stand-in for libbox SetupOptions: paths and settings for Libbox.setup.
package io.nekohasekai.libbox;

public final class SetupOptions {
    private String basePath, workingPath, tempPath;
    private int commandServerListenPort, logMaxLines;
    private boolean debug;

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public int getCommandServerListenPort() { return commandServerListenPort; }
    public void setCommandServerListenPort(int v) { commandServerListenPort = v; }
    public int getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(int v) { logMaxLines = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
}
