// Stand-in for libbox CommandServer: loads a sing-box config, opens the TUN through the platform
// and runs its default-interface monitor. The TUN is only opened; no packets are handled.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final PlatformInterface platform;
    private boolean started;
    private boolean closed;
    private InterfaceUpdateListener monitor;

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    public synchronized void start() throws Exception {
        if (closed) throw new IllegalStateException("command server closed");
        started = true;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started || closed) throw new IllegalStateException("command server not started");
        JSONObject tun = null;
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in != null && "tun".equals(in.optString("type"))) tun = in;
        }
        // A config without a tun inbound is refused in this stub, while sing-box itself also runs
        // configs that have none.
        if (tun == null) throw new IllegalArgumentException("config: no tun inbound");

        List<RoutePrefix> v4 = new ArrayList<>(), v6 = new ArrayList<>();
        JSONArray addrs = tun.optJSONArray("address");
        for (int i = 0; addrs != null && i < addrs.length(); i++) {
            String s = addrs.getString(i);
            int slash = s.indexOf('/');
            if (slash < 0) throw new IllegalArgumentException("config: bad tun address " + s);
            RoutePrefix p = new RoutePrefix(s.substring(0, slash), Integer.parseInt(s.substring(slash + 1)));
            (s.contains(":") ? v6 : v4).add(p);
        }
        // Reload: the previous TUN and monitor go first.
        closeService();
        TunOptions opts = new TunOptions(tun.optInt("mtu", 9000), tun.optBoolean("auto_route", false), v4, v6,
            v4.isEmpty() ? "" : v4.get(0).address());
        platform.openTun(opts);
        monitor = (name, index, expensive, constrained) -> { };   // no sockets to rebind here
        platform.startDefaultInterfaceMonitor(monitor);
        Libbox.setLastConfig(config);
    }

    public synchronized void closeService() throws Exception {
        if (monitor != null) {
            InterfaceUpdateListener m = monitor;
            monitor = null;
            platform.closeDefaultInterfaceMonitor(m);
        }
    }

    public synchronized void close() throws Exception {
        if (closed) return;
        closeService();
        closed = true;
        started = false;
    }
}
