// Stand-in for the libbox StringIterator binding.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
    int len();
}
