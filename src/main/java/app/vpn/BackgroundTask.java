/*
 * Runs one of three background jobs picked by kind: logging in with an account number, handing a
 * login result to its callback, or checking for an update. Kind 0 queries the account through
 * TunnelManager's API client and saves the account number, expiry and active flag to shared
 * preferences. It refreshes relays on success, then posts a kind 1 task to the main handler so the
 * callback gets null on success or an error text. Any other kind downloads and parses an update
 * manifest, keeps it only if it validates, and then notifies the activity callback on the main
 * thread.
 */
package app.vpn;

import android.content.SharedPreferences;

import app.wireguard.util.Utils;
import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BackgroundTask implements Runnable {
    /**
     * 0 runs the login, 1 delivers a login result, and any other value runs the update check.
     */
    public final int kind;
    /**
     * The type depends on kind: a String for 0 and 1, SharedPreferences for any other kind.
     */
    public final Object payload;
    /**
     * A LoginResultCallback for kinds 0 and 1, a MainActivityCallback for any other kind.
     */
    public final Object callback;

    public BackgroundTask(Object data, Object callback, int kind) {
        this.kind = kind;
        this.payload = data;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.kind;
        // Stays null unless the request throws, so null means success both to the callback and to
        // the relay refresh check.
        String str = null;
        switch (id) {
            case 0:
                String input = (String) this.payload;
                LoginResultCallback callback = (LoginResultCallback) this.callback;
                try {
                    // Declares the checked exceptions that the account request can raise.
                    if (false) {
                        throw (RelayException) null;
                    }
                    if (false) {
                        throw (NetworkException) null;
                    }
                    ApiClient api = TunnelManager.api;
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // Clears any cached token before the account request is made.
                    api.accessToken = null;
                    AccountInfo info = api.getAccount(input);
                    PolyStore polyStore2 = TunnelManager.store;
                    if (polyStore2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    Object instance = polyStore2.data;
                    ((SharedPreferences) instance).edit().putString("account_number", input).apply();
                    PolyStore polyStore3 = TunnelManager.store;
                    if (polyStore3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    Object obj2 = polyStore3.data;
                    String instance2 = info.expiresAt;
                    ((SharedPreferences) obj2).edit().putString("expires_at", instance2).apply();
                    PolyStore polyStore4 = TunnelManager.store;
                    if (polyStore4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    Object obj3 = polyStore4.data;
                    boolean instance3 = info.active;
                    ((SharedPreferences) obj3).edit().putBoolean("active", instance3).apply();
                } catch (RelayException e) {
                    // The relay's own message is passed on to the callback unchanged.
                    str = e.getMessage();
                } catch (NetworkException e) {
                    // Network failures are replaced by one fixed message for the user.
                    str = "Can't reach northwind. Check your connection.";
                }
                if (str == null) {
                    TunnelManager.refreshRelays();
                }
                // Posted whether or not the login worked, so the callback always runs on the main
                // thread.
                TunnelManager.mainHandler.post(new BackgroundTask(callback, str));
                // Listeners are notified on failure too.
                TunnelManager.notifyListeners();
                return;
            case 1:
                ((LoginResultCallback) this.callback).invoke((String) this.payload);
                return;
            default:
                SharedPreferences prefs = (SharedPreferences) this.payload;
                MainActivityCallback callback2 = (MainActivityCallback) this.callback;
                Object parsed;
                try {
                    String defaultArg0 = System.getProperty("dordeno.update.manifest", "https://updates.northwind.example/download/latest-android.json");
                    long defaultArg1 = 65536L;
                    String decodeToString = new String(FileDownloader.downloadBytes(defaultArg0, defaultArg1), Charsets.UTF_8);
                    parsed = Utils.parseUpdate(decodeToString);
                } catch (Throwable throwable) {
                    parsed = new Failure(throwable);
                }
                // A Failure maps to null; anything else is cast to the manifest type.
                UpdateManifest updateManifest = (UpdateManifest) (parsed instanceof Failure ? null : parsed);

                if (updateManifest != null) {
                    // The check time is saved only when a manifest parsed.
                    prefs.edit().putLong("update_checked_at", System.currentTimeMillis()).apply();
                    // Kept only when validate returns null; a manifest that fails validation
                    // clears latestUpdate to null.
                    FileDownloader.latestUpdate = UpdateVerifier.verifyManifest(updateManifest) == null ? updateManifest : null;
                }

                // The activity callback is posted in every case, even when the download failed.
                CallbackRunner bgTask2 = new CallbackRunner(callback2, 1);
                FileDownloader.mainHandler.post(bgTask2);
                return;
        }
    }

    /**
     * Builds the kind 1 task that hands the message, null on success, to the login callback.
     */
    public BackgroundTask(LoginResultCallback callback, String message) {
        this.kind = 1;
        this.callback = callback;
        this.payload = message;
    }
}
