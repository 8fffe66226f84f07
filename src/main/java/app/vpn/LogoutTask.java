/*
 * Logout runnable with two modes. Mode 1 stops the retry loop, resets the traffic counters, brings
 * the tunnel down and asks the server to delete this device. It then drops the session, wipes
 * every preference and resets the cached config, region list and state, before posting a mode 0
 * copy to TunnelManager.mainHandler. Mode 0 only runs the activity callback, so that step happens
 * on the main thread.
 */
package app.vpn;

import android.content.SharedPreferences;

import com.wireguard.android.backend.Tunnel;

import java.util.Collections;
import java.util.concurrent.Future;

/** Mode 1 tears down the tunnel, removes the device and clears all stored data; mode 0 runs the callback. */
public final class LogoutTask implements Runnable {
    public final int mode;
    public final MainActivityCallback callback;

    public LogoutTask(MainActivityCallback mainActivityCallback, int mode) {
        this.mode = mode;
        this.callback = mainActivityCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.callback.invoke();
                return;
            default:
                {
                    Future retryFuture = TunnelManager.reconnectTask;
                    if (retryFuture != null) {
                        retryFuture.cancel(false);
                    }
                    TunnelManager.reconnectTask = null;
                    TunnelManager.retryCount = 0;
                    TunnelManager.retryAfter = 0L;
                    TunnelManager.rxBytes = 0L;
                    TunnelManager.txBytes = 0L;
                    try {
                        TunnelManager.backend.setState(TunnelManager.tunnel, Tunnel.State.DOWN, null);
                    } catch (Throwable ignored) {
                    }
                    // The token and device are read before the preferences are cleared, because
                    // clearing erases both; if either is missing, the server call is skipped.
                    String token = TunnelManager.store.getAccountNumber();
                    StoredDevice device = TunnelManager.store.getDevice();
                    if (token != null && device != null) {
                        // Failures other than 404 are rethrown but caught by this outer handler,
                        // so the local cleanup always goes ahead whether or not the server call
                        // worked.
                        try {
                            String deviceId = device.id;
                            try {
                                TunnelManager.api.sendAuthorized(token, "DELETE", "/api/v1/devices/".concat(deviceId), null);
                            } catch (Exception e) {
                                // A device that is already gone is fine.
                                if (!(e instanceof RelayException) || ((RelayException) e).code != 404) {
                                    throw e;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // The session is dropped first; commit then writes the cleared preferences
                    // synchronously, so they are gone before the callback is posted.
                    TunnelManager.api.accessToken = null;
                    ((SharedPreferences) TunnelManager.store.data).edit().clear().commit();
                    TunnelManager.relays = null;
                    TunnelManager.relayEntries = Collections.emptyList();
                    TunnelManager.state = DisconnectedState.INSTANCE;
                    // Posted before listeners are notified; the callback runs once the main thread
                    // takes it.
                    TunnelManager.mainHandler.post(new LogoutTask(this.callback, 0));
                    TunnelManager.notifyListeners();
                    return;
                }
        }
    }
}
