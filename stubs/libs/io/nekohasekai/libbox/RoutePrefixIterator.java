// Stand-in for libbox RoutePrefixIterator.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/**
 * Walks a list of prefixes once.
 */
public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> it;

    RoutePrefixIterator(List<RoutePrefix> items) { it = items.iterator(); }

    public boolean hasNext() { return it.hasNext(); }
    public RoutePrefix next() { return it.next(); }
}
