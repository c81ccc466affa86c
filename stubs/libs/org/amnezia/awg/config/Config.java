// Stand-in for AmneziaWG config.Config: parses the [Interface]/[Peer] text and checks keys, addresses,
// numbers and endpoints. Bad input throws IllegalArgumentException. Never resolves host names.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

public final class Config {
    /**
     * ListenPort, MTU and the application lists, which the library's Interface accepts, are not in
     * this set, so a config that has them is rejected here as unknown.
     */
    private static final Set<String> INTERFACE_KEYS = new HashSet<>(Arrays.asList(
        "privatekey", "address", "dns", "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4"));
    /**
     * PresharedKey, which the library's Peer accepts, is not in this set and is rejected here as
     * unknown.
     */
    private static final Set<String> PEER_KEYS = new HashSet<>(Arrays.asList(
        "publickey", "endpoint", "allowedips", "persistentkeepalive"));
    private static final Pattern V4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    // Only hex, ':' and '.', starting with hex or ':' — InetAddress then parses it as a literal, no lookup.
    private static final Pattern V6 = Pattern.compile("[0-9a-fA-F:][0-9a-fA-F:.]*");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.-]+");

    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public Interface getInterface() { return iface; }

    public List<Peer> getPeers() { return peers; }

    public static Config parse(BufferedReader reader) throws IOException {
        List<Map<String, String>> ifaces = new ArrayList<>(), peerMaps = new ArrayList<>();
        Map<String, String> section = null;
        String line;
        for (int n = 1; (line = reader.readLine()) != null; n++) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.equals("[interface]") || lower.equals("[peer]")) {
                section = new LinkedHashMap<>();
                (lower.equals("[peer]") ? peerMaps : ifaces).add(section);
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0) throw bad("line " + n + ": " + line);
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (value.isEmpty()) throw bad("line " + n + ": empty value for " + key);
            section.put(key, value);
        }
        if (ifaces.size() != 1) throw bad("config needs exactly one [Interface]");
        List<Peer> peers = new ArrayList<>();
        for (Map<String, String> m : peerMaps) peers.add(new Peer(m));
        return new Config(new Interface(ifaces.get(0)), peers);
    }

    public static final class Interface {
        private final KeyPair keyPair;

        Interface(Map<String, String> m) {
            checkKeys(m, INTERFACE_KEYS, "[Interface]");
            keyPair = new KeyPair(key(required(m, "privatekey")));
            for (String a : list(m.get("address"))) checkCidr(a);
            for (String d : list(m.get("dns"))) ipBits(d);
            for (String k : new String[] {"jc", "jmin", "jmax", "s1", "s2"})
                if (m.containsKey(k)) number(m.get(k), 0, Integer.MAX_VALUE);
            for (String k : new String[] {"h1", "h2", "h3", "h4"})
                if (m.containsKey(k)) number(m.get(k), 0, 0xFFFFFFFFL);
        }

        /**
         * Address, DNS and the numeric values are only checked, not kept, while the library's
         * Interface also has getters for them.
         */
        public KeyPair getKeyPair() { return keyPair; }
    }

    public static final class Peer {
        private final Key publicKey;
        /**
         * The library's Peer gives the endpoint as an Optional of its own InetEndpoint type, not
         * as this nullable InetSocketAddress.
         */
        private final InetSocketAddress endpoint;

        Peer(Map<String, String> m) {
            checkKeys(m, PEER_KEYS, "[Peer]");
            publicKey = key(required(m, "publickey"));
            endpoint = m.containsKey("endpoint") ? endpoint(m.get("endpoint")) : null;
            for (String a : list(m.get("allowedips"))) checkCidr(a);
            if (m.containsKey("persistentkeepalive")) number(m.get("persistentkeepalive"), 0, 65535);
        }

        public Key getPublicKey() { return publicKey; }

        /** Unresolved host and port, or null when the peer has no Endpoint. */
        public InetSocketAddress getEndpoint() { return endpoint; }
    }

    private static void checkKeys(Map<String, String> m, Set<String> allowed, String section) {
        for (String k : m.keySet()) if (!allowed.contains(k)) throw bad("unknown key in " + section + ": " + k);
    }

    private static String required(Map<String, String> m, String key) {
        String v = m.get(key);
        if (v == null) throw bad("missing " + key);
        return v;
    }

    private static Key key(String base64) {
        try {
            return Key.fromBase64(base64);
        } catch (IllegalArgumentException e) {
            throw bad("bad key: " + base64);
        }
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        for (String s : value.split(",")) {
            if (s.trim().isEmpty()) throw bad("empty item in list: " + value);
            out.add(s.trim());
        }
        return out;
    }

    private static long number(String s, long min, long max) {
        try {
            long v = Long.parseLong(s);
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException ignored) {
        }
        throw bad("bad number: " + s);
    }

    /** Bit length (32 or 128) of an IP literal; anything else throws. */
    private static int ipBits(String s) {
        Matcher m = V4.matcher(s);
        if (m.matches()) {
            for (int i = 1; i <= 4; i++) if (Integer.parseInt(m.group(i)) > 255) throw bad("bad IP address: " + s);
            return 32;
        }
        if (s.indexOf(':') >= 0 && V6.matcher(s).matches()) {
            try {
                InetAddress.getByName(s);
                return 128;
            } catch (UnknownHostException ignored) {
            }
        }
        throw bad("bad IP address: " + s);
    }

    private static void checkCidr(String s) {
        int slash = s.indexOf('/');
        int bits = ipBits(slash < 0 ? s : s.substring(0, slash));
        if (slash >= 0) number(s.substring(slash + 1), 0, bits);
    }

    private static InetSocketAddress endpoint(String s) {
        int colon = s.lastIndexOf(':');
        if (colon <= 0) throw bad("endpoint needs host:port: " + s);
        String host = s.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
            if (ipBits(host) != 128) throw bad("bad endpoint: " + s);
        } else if (host.matches("[0-9.]+")) {
            ipBits(host);
        } else if (!HOST.matcher(host).matches()) {
            throw bad("bad endpoint host: " + s);
        }
        return InetSocketAddress.createUnresolved(host, (int) number(s.substring(colon + 1), 1, 65535));
    }

    /**
     * Bad input is an unchecked IllegalArgumentException here, where the library's Config.parse
     * throws its checked BadConfigException.
     */
    private static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }
}
