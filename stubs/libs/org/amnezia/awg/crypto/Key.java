// Stand-in for AmneziaWG crypto.Key: a raw 32-byte Curve25519 key, written as base64.
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("key must be 32 bytes, got " + bytes.length);
        this.bytes = bytes.clone();
    }

    /** Throws IllegalArgumentException unless the text is base64 of exactly 32 bytes. */
    public static Key fromBase64(String base64) {
        return new Key(Base64.getDecoder().decode(base64));
    }

    public byte[] getBytes() { return bytes.clone(); }

    public String toBase64() { return Base64.getEncoder().encodeToString(bytes); }

    @Override public boolean equals(Object o) { return o instanceof Key && Arrays.equals(bytes, ((Key) o).bytes); }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }
}
