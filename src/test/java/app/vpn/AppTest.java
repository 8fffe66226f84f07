package app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collections;

import net.dordeno.android.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;
import standin.KeyExchangeStandIn;

/**
 * Common ground of the app's tests: the stand-ins running and the settings pointed at them, and
 * TunnelManager's and FileDownloader's static state as a fresh start of the app finds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Unpaid in stubs/data/accounts.json; tests that need time left call pay(). */
    public static final String ACCOUNT = "1234567890123456";

    protected ApiStandIn api;
    protected KeyExchangeStandIn keyExchange;

    @Before
    public void startStandIns() throws Exception {
        api = new ApiStandIn();
        api.start();
        api.setProperties();
        keyExchange = new KeyExchangeStandIn();
        keyExchange.start();
        if (TunnelManager.reconnectTask != null) TunnelManager.reconnectTask.cancel(false);
        TunnelManager.reconnectTask = null;
        TunnelManager.store = null;
        TunnelManager.state = DisconnectedState.INSTANCE;
        TunnelManager.relays = null;
        TunnelManager.relayEntries = Collections.emptyList();
        TunnelManager.latencies = Collections.emptyMap();
        TunnelManager.listeners.clear();
        TunnelManager.retryCount = 0;
        TunnelManager.retryAfter = 0;
        TunnelManager.pskDeadline = 0;
        TunnelManager.keyRetryAfter = 0;
        FileDownloader.latestUpdate = null;
        FileDownloader.busy = false;
    }

    @After
    public void stopStandIns() throws Exception {
        settle();
        keyExchange.stop();
        api.stop();
    }

    /** Sets the stand-in account paid, as only a test may. */
    protected void pay() {
        ApiStandIn.Account account = api.accounts.get(ACCOUNT);
        account.active = true;
        account.expiresAt = "2099-01-01T00:00:00Z";
    }

    /** Stores the account as a finished log-in leaves it. */
    protected void logIn(boolean active) {
        TunnelManager.init(Robolectric.setupActivity(android.app.Activity.class));
        prefs().edit().putString("account_number", ACCOUNT).putBoolean("active", active).commit();
    }

    protected static SharedPreferences prefs() {
        return (SharedPreferences) TunnelManager.store.data;
    }

    protected static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and waits for the app's background threads until both are quiet. */
    protected static void settle() {
        try {
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                TunnelManager.executor.submit(() -> { }).get();
                FileDownloader.executor.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
