// Stand-in for the libbox NetworkInterfaceIterator binding.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
