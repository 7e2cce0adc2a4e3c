/*
 * STAND-IN for com.wireguard.android.backend.GoBackend (and GoBackend.VpnService) of the
 * com.wireguard.android:tunnel library, whose real version drives an Android VpnService and the
 * native wireguard-go library, neither of which runs here. The served classes are left off the
 * class path (see stubs/REPLACED_CLASSES.txt); the library's Backend, Tunnel, BackendException and
 * config classes are still the served ones.
 *
 * Written here from the app's callers. It keeps one running tunnel with its config, goes UP, DOWN
 * and TOGGLE like the real backend and tells the tunnel through onStateChange, and reports the
 * running config's peers in getStatistics: each with its endpoint resolved when the tunnel came
 * up, a latest handshake at the moment the tunnel came up, and rx/tx 0.
 * NO PACKETS FLOW: no tun device is made and no WireGuard handshake is done.
 *
 * resetConfig(tunnel, config) is a member that no served version has: it swaps the running
 * config of the tunnel in place, without taking it down.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;

import com.wireguard.android.backend.BackendException.Reason;
import com.wireguard.android.backend.Tunnel.State;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    // Peer endpoints of the running config as "host:port", resolved when the config was applied.
    private Map<Key, String> currentEndpoints = Collections.emptyMap();
    private long upSince;

    public GoBackend(final Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        if (currentTunnel == null)
            return Collections.emptySet();
        return Collections.singleton(currentTunnel.getName());
    }

    @Override
    public synchronized State getState(final Tunnel tunnel) {
        return tunnel == currentTunnel ? State.UP : State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        if (tunnel != currentTunnel || currentConfig == null)
            return stats;
        for (final Peer peer : currentConfig.getPeers()) {
            final Key key = peer.getPublicKey();
            stats.add(key, 0, 0, upSince, currentEndpoints.get(key));
        }
        return stats;
    }

    @Override
    public synchronized State setState(final Tunnel tunnel, State state, final Config config)
            throws Exception {
        final State originalState = getState(tunnel);
        if (state == State.TOGGLE)
            state = originalState == State.UP ? State.DOWN : State.UP;

        if (state == State.DOWN) {
            if (originalState == State.UP)
                bringDown();
            return State.DOWN;
        }

        if (originalState == State.UP && config != null && config.equals(currentConfig))
            return State.UP;
        if (config == null)
            throw new BackendException(Reason.TUNNEL_MISSING_CONFIG);
        final Intent permission = android.net.VpnService.prepare(context);
        if (permission != null)
            throw new BackendException(Reason.VPN_NOT_AUTHORIZED);

        final Map<Key, String> endpoints = new HashMap<>();
        for (final Peer peer : config.getPeers()) {
            final Optional<InetEndpoint> endpoint = peer.getEndpoint();
            if (!endpoint.isPresent())
                continue;
            final Optional<InetEndpoint> resolved = endpoint.get().getResolved();
            if (!resolved.isPresent())
                throw new BackendException(Reason.DNS_RESOLUTION_FAILURE, endpoint.get().getHost());
            endpoints.put(peer.getPublicKey(), resolved.get().toString());
        }

        // Only one tunnel runs at a time: another running tunnel is taken down first.
        if (currentTunnel != null && currentTunnel != tunnel)
            bringDown();
        currentTunnel = tunnel;
        currentConfig = config;
        currentEndpoints = endpoints;
        upSince = System.currentTimeMillis();
        tunnel.onStateChange(State.UP);
        return State.UP;
    }

    /**
     * Swaps the config of the running tunnel, which stays up, keeps its handshake time and is not
     * told of a state change. A tunnel that is not running is left alone. A peer whose endpoint
     * does not resolve is reported without an endpoint.
     */
    public synchronized void resetConfig(final Tunnel tunnel, final Config config) {
        if (tunnel != currentTunnel)
            return;
        final Map<Key, String> endpoints = new HashMap<>();
        for (final Peer peer : config.getPeers()) {
            peer.getEndpoint().flatMap(InetEndpoint::getResolved).ifPresent(resolved ->
                    endpoints.put(peer.getPublicKey(), resolved.toString()));
        }
        currentConfig = config;
        currentEndpoints = endpoints;
    }

    @Override
    public String getVersion() {
        // Not called by the app; there is no wireguard-go here to report a version of.
        throw new UnsupportedOperationException("GoBackend stand-in: getVersion");
    }

    @Override
    public boolean isAlwaysOn() {
        // Not called by the app.
        throw new UnsupportedOperationException("GoBackend stand-in: isAlwaysOn");
    }

    @Override
    public boolean isLockdownEnabled() {
        // Not called by the app.
        throw new UnsupportedOperationException("GoBackend stand-in: isLockdownEnabled");
    }

    private void bringDown() {
        final Tunnel tunnel = currentTunnel;
        currentTunnel = null;
        currentConfig = null;
        currentEndpoints = Collections.emptyMap();
        upSince = 0;
        tunnel.onStateChange(State.DOWN);
    }

    /**
     * The service the app starts once the user has allowed the VPN; VpnService.prepare, which
     * the app calls through this class, is Android's own.
     */
    public static class VpnService extends android.net.VpnService {
    }
}
