// Stand-in for AmneziaWG backend.Backend.
package org.amnezia.awg.backend;

import org.amnezia.awg.config.Config;

public interface Backend {
    /** Returns the state the tunnel is in afterwards. */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;

    Statistics getStatistics(Tunnel tunnel) throws Exception;
}
