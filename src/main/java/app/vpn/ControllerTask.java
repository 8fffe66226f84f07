/*
 * Runs one of four tunnel manager jobs chosen by mode: passing a change on to listeners, bringing
 * the tunnel up, refreshing the account from the server, or disconnecting. All of them work on
 * TunnelManager's static fields and preferences. The account and disconnect jobs end by notifying
 * listeners so the UI reads the new state.
 */
package app.vpn;

import android.content.SharedPreferences;

import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import kotlin.jvm.functions.Function0;

/** Tunnel manager job: 0 notifies listeners, 1 ensures the tunnel, 2 refreshes the account, else disconnects. */
public final class ControllerTask implements Runnable {
    public final int mode;

    public ControllerTask(int mode) {
        this.mode = mode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Iterating the copy-on-write set walks a snapshot, so listeners that register or
                // unregister during the callbacks do not break the loop.
                for (Function0 listener : (CopyOnWriteArraySet<Function0>) TunnelManager.listeners) {
                    listener.invoke();
                }
                return;
            case 1:
                try {
                    // Failures are dropped here without notifying listeners.
                    TunnelManager.checkTunnel();
                } catch (Throwable ignored) {
                }
                return;
            case 2:
                {
                    String token = TunnelManager.store.getAccountNumber();
                    if (token != null) {
                        try {
                            // A failed fetch keeps the previously stored expiry and active flag,
                            // but the account state is still reapplied and listeners are still
                            // told.
                            AccountInfo status = TunnelManager.api.getAccount(token);
                            ((SharedPreferences) TunnelManager.store.data).edit().putString("expires_at", status.expiresAt).apply();
                            ((SharedPreferences) TunnelManager.store.data).edit().putBoolean("active", status.active).apply();
                        } catch (Exception ignored) {
                        }
                        TunnelManager.refreshRelays();
                        TunnelManager.notifyListeners();
                    }
                    return;
                }
            default:
                {
                    ((SharedPreferences) TunnelManager.store.data).edit().putBoolean("should_connect", false).apply();
                    // should_connect is cleared first. The pending retry is then cancelled without
                    // interrupting it, and the retry counters are reset, so no scheduled attempt
                    // brings the tunnel back.
                    Future retryFuture = TunnelManager.reconnectTask;
                    if (retryFuture != null) {
                        retryFuture.cancel(false);
                    }
                    TunnelManager.reconnectTask = null;
                    TunnelManager.retryCount = 0;
                    TunnelManager.retryAfter = 0L;
                    try {
                        // Backend errors are ignored, so the state still becomes disconnected.
                        TunnelManager.backend.setState(TunnelManager.tunnel, Tunnel.State.DOWN, null);
                    } catch (Throwable ignored) {
                    }
                    TunnelManager.state = DisconnectedState.INSTANCE;
                    TunnelManager.notifyListeners();
                    return;
                }
        }
    }
}
