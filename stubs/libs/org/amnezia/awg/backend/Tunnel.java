// Stand-in for AmneziaWG backend.Tunnel: the app's handle for one tunnel.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
