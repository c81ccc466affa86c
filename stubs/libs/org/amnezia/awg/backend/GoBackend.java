// Stand-in for AmneziaWG GoBackend (the userspace tunnel device): on UP it sends one UDP datagram to
// each peer's Endpoint and takes the time of a reply from there as that peer's handshake. No tunnel traffic.
package org.amnezia.awg.backend;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;

public final class GoBackend implements Backend {
    private Tunnel current;
    private Device device;

    /**
     * The context is ignored in this stub, while the library's GoBackend keeps it to start its VPN
     * service.
     */
    public GoBackend(Context context) {}

    /** One tunnel at a time; UP on a running tunnel restarts it with the new config. */
    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State was = tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
        if (state == Tunnel.State.TOGGLE) state = was == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            // A missing config is an IllegalArgumentException here, where the library's GoBackend
            // throws its own BackendException.
            if (config == null) throw new IllegalArgumentException("UP needs a config");
            Device d = new Device(config);
            // Another tunnel that was up is dropped without onStateChange(DOWN), which the
            // library's GoBackend reports before it brings the new one up.
            if (device != null) device.close();
            device = d;
            current = tunnel;
        } else if (tunnel == current) {
            device.close();
            device = null;
            current = null;
        }
        if (state != was) tunnel.onStateChange(state);
        return state;
    }

    /** Empty statistics when the tunnel is not up. */
    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics s = new Statistics();
        if (device != null && tunnel == current) synchronized (device.handshakes) {
            for (Map.Entry<Key, Long> e : device.handshakes.entrySet()) s.add(e.getKey(), e.getValue());
        }
        return s;
    }

    private static final class Device implements Runnable {
        final DatagramSocket socket = new DatagramSocket();
        final Map<SocketAddress, Key> byEndpoint = new HashMap<>();
        final Map<Key, Long> handshakes = new LinkedHashMap<>();

        Device(Config config) throws IOException {
            try {
                socket.setSoTimeout(1000);
                byte[] hello = config.getInterface().getKeyPair().getPublicKey().getBytes();
                for (Config.Peer p : config.getPeers()) {
                    handshakes.put(p.getPublicKey(), 0L);
                    InetSocketAddress ep = p.getEndpoint();
                    if (ep == null) continue;
                    InetSocketAddress to = new InetSocketAddress(ep.getHostString(), ep.getPort());
                    if (to.isUnresolved()) throw new IOException("cannot resolve " + ep.getHostString());
                    byEndpoint.put(to, p.getPublicKey());
                    socket.send(new DatagramPacket(hello, hello.length, to));
                }
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            Thread t = new Thread(this, "awg-device");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
            while (!socket.isClosed()) {
                try {
                    socket.receive(in);
                    Key peer = byEndpoint.get(in.getSocketAddress());
                    if (peer != null) synchronized (handshakes) { handshakes.put(peer, System.currentTimeMillis()); }
                } catch (SocketTimeoutException e) {
                    // keep listening until closed
                } catch (IOException e) {
                    return;   // socket closed
                }
            }
        }

        void close() { socket.close(); }
    }
}
