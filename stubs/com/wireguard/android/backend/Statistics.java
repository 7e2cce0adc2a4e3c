/*
 * STAND-IN for com.wireguard.android.backend.Statistics (and its PeerStats) of the
 * com.wireguard.android:tunnel library. The served classes are left off the class path; this one
 * is filled by the stand-in GoBackend beside it.
 *
 * Written here from the app's callers: peers(), peer(key), totalRx(), totalTx() and the PeerStats
 * components rxBytes, txBytes, latestHandshakeEpochMillis, plus endpoint, which no served version
 * has: the address the peer is reached at, "1.2.3.4:51820" or "[2001:db8::1]:51820", or null when
 * the peer has no endpoint.
 */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public class Statistics {
    // Insertion order is kept, so peers() lists the peers in the order of the config.
    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    Statistics() {
    }

    void add(final Key key, final long rxBytes, final long txBytes,
             final long latestHandshakeEpochMillis, final String endpoint) {
        stats.put(key, new PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis, endpoint));
    }

    public PeerStats peer(final Key peer) {
        return stats.get(peer);
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    public long totalRx() {
        long rx = 0;
        for (final PeerStats stat : stats.values())
            rx += stat.rxBytes();
        return rx;
    }

    public long totalTx() {
        long tx = 0;
        for (final PeerStats stat : stats.values())
            tx += stat.txBytes();
        return tx;
    }

    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis,
                            String endpoint) {
    }
}
