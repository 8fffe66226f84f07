/*
 * WireGuard tunnel callback: when the backend reports DOWN outside a connection attempt, it moves
 * TunnelManager from Connected to Disconnected and notifies listeners; other transitions are
 * ignored.
 */
package app.vpn;

import com.wireguard.android.backend.Tunnel;

public final class RelayTunnel implements Tunnel {

    @Override
    public final String getName() {
        return "dordeno";
    }

    @Override
    public final void onStateChange(Tunnel.State newState) {
        if (newState != Tunnel.State.DOWN || TunnelManager.connecting) {
            return;
        }
        if (!(TunnelManager.state instanceof Connected)) {
            return;
        }
        TunnelManager.state = DisconnectedState.INSTANCE;
        TunnelManager.notifyListeners();
    }
}
