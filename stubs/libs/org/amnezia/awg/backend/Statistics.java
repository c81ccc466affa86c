// Stand-in for AmneziaWG backend.Statistics: per-peer latest handshake times.
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.amnezia.awg.crypto.Key;

public final class Statistics {
    private final Map<Key, PeerStats> peers = new LinkedHashMap<>();

    Statistics() {}

    void add(Key peer, long latestHandshakeEpochMillis) { peers.put(peer, new PeerStats(latestHandshakeEpochMillis)); }

    public Key[] peers() { return peers.keySet().toArray(new Key[0]); }

    /** Null for a key that is not a peer of the tunnel. */
    public PeerStats peer(Key peer) { return peers.get(peer); }

    public static final class PeerStats {
        private final long latestHandshakeEpochMillis;

        PeerStats(long latestHandshakeEpochMillis) { this.latestHandshakeEpochMillis = latestHandshakeEpochMillis; }

        /** 0 until the first handshake. */
        public long latestHandshakeEpochMillis() { return latestHandshakeEpochMillis; }
    }
}
