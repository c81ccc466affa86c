// Stand-in for AmneziaWG crypto.KeyPair: an X25519 key pair (RFC 7748, raw little-endian keys) via the
// JDK's XDH provider.
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random pair; the private key is stored clamped. */
    public KeyPair() { this(new Key(clamp(random32()))); }

    /** The pair for an existing private key; the public key is X25519(privateKey, 9). */
    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = derivePublic(privateKey);
    }

    public Key getPrivateKey() { return privateKey; }

    public Key getPublicKey() { return publicKey; }

    private static Key derivePublic(Key priv) {
        try {
            KeyFactory kf = KeyFactory.getInstance("XDH");
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, priv.getBytes())));
            ka.doPhase(kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return new Key(ka.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 unavailable", e);
        }
    }

    private static byte[] random32() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static byte[] clamp(byte[] k) {
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        return k;
    }
}
