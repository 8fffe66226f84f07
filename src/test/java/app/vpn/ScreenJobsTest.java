/*
 * The screen's jobs through MainActivity with the stand-ins running: start, account-number entry,
 * log in, the account page, the kill switch and log out; then
 * the days-left texts that render() builds from the stored expiry.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.crypto.KeyPair;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test assigns activity itself, because launch() builds a new MainActivity; the helpers below
 * all read that field.
 */
public class ScreenJobsTest extends AppTest {
    private MainActivity activity;

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.find(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private boolean shows(int id) {
        return activity.find(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Robolectric's shadow records the resource a background was inflated from, so lit and unlit
     * cells compare as R.drawable ids.
     */
    private int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * The assertions after each call show the field reformatting what is set here, so this stands
     * in for typing.
     */
    private void type(String number) {
        ((EditText) activity.find(R.id.number)).setText(number);
    }

    private void tap(int id) {
        // settle() after the click lets background jobs and the UI updates they post finish before
        // the caller asserts.
        activity.find(id).performClick();
        settle();
    }

    private String nextStarted() {
        // Throws NullPointerException if nothing was started; a missing data URI prints as "null".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void startShowsPanelsRefreshesAndTicks() {
        activity = launch();
        // With no stored account, start shows only the log-in panel.
        assertTrue(shows(R.id.login) && !shows(R.id.main));

        pay();
        // pay() comes first so the refresh on start fetches the paid account; logIn(false) stores
        // inactive, so active reading true below proves that refresh ran.
        logIn(false);
        activity = launch();
        assertTrue(shows(R.id.main) && !shows(R.id.login));
        // GET /me and the relay list were fetched on start.
        assertEquals("2099-01-01T00:00:00Z", prefs().getString("expires_at", null));
        assertTrue(prefs().getBoolean("active", false));
        assertEquals("6 exits", text(R.id.where_hint));
        assertTrue(text(R.id.days_left).matches("\\d+ days left · manage on the website"));

        // The state is set directly, so the screen keeps the old subtitle until the next tick
        // re-renders it.
        TunnelManager.state = new ErrorResult("Relay unreachable.");
        assertEquals("Your traffic leaves this device unprotected. Type where to exit, or take the fastest line.",
                text(R.id.subtitle));
        // One second of looper time is enough for that tick to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Relay unreachable.", text(R.id.subtitle));
        // An error without a message hashes like any other, so it can sit in a set.
        assertTrue(new HashSet<>(Set.of(new ErrorResult(null))).contains(new ErrorResult(null)));
    }

    @Test
    public void numberEntryGroupsCountsAndLights() {
        activity = launch();
        ViewGroup cells = (ViewGroup) activity.find(R.id.digits);
        // Twenty digits go in; only the first 16 are kept, grouped in fours, and every cell, the
        // lamp and both bars light.
        type("12345678901234567890");
        assertEquals("1234 5678 9012 3456", text(R.id.number));
        assertEquals("16 / 16", text(R.id.machine_count));
        for (int i = 0; i < 16; i++) {
            assertEquals(R.drawable.bg_digit_on, drawable(cells.getChildAt(i)));
        }
        assertEquals(R.drawable.bg_lamp_on, drawable(activity.find(R.id.lamp)));
        assertEquals(R.drawable.bg_bar_on, drawable(activity.find(R.id.bar_a)));
        assertEquals(R.drawable.bg_bar_on, drawable(activity.find(R.id.bar_b)));

        // The letter is dropped, leaving 5 digits: cell index 4, the fifth, is lit and index 5 is
        // not.
        type("1234a5");
        assertEquals("1234 5", text(R.id.number));
        assertEquals("5 / 16", text(R.id.machine_count));
        assertEquals(R.drawable.bg_digit_on, drawable(cells.getChildAt(4)));
        assertEquals(R.drawable.bg_digit, drawable(cells.getChildAt(5)));
        assertEquals(R.drawable.bg_lamp, drawable(activity.find(R.id.lamp)));
        assertEquals(R.drawable.bg_bar, drawable(activity.find(R.id.bar_b)));
    }

    @Test
    public void logInByButtonAndDone() {
        activity = launch();
        type("1234 5678");
        // Eight digits are refused on the screen before any request, with the 16-digit message.
        tap(R.id.login_button);
        assertEquals("An account number is 16 digits.", text(R.id.login_error));

        type("1111222233334444");
        ((EditText) activity.find(R.id.number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Unknown account number.", text(R.id.login_error));
        assertTrue(shows(R.id.login) && activity.find(R.id.login_button).isEnabled());

        // ACCOUNT is unpaid here, so the main panel opens with the no-time texts.
        type(ACCOUNT);
        tap(R.id.login_button);
        assertEquals(ACCOUNT, prefs().getString("account_number", null));
        assertTrue(shows(R.id.main) && !shows(R.id.login));
        assertEquals("No time left · add time on the website", text(R.id.days_left));
        assertEquals("No time left. Add time to your account to connect.", text(R.id.notice_text));
        assertEquals("No time left on this account.", text(R.id.subtitle));
    }

    @Test
    public void accountButtonsOpenTheAccountPage() {
        activity = launch();
        tap(R.id.get_number);
        assertEquals("android.intent.action.VIEW https://northgate.example/account", nextStarted());

        // Logging in after launch needs render() to switch panels and show the inactive account's
        // notice.
        logIn(false);
        activity.render();
        assertTrue(shows(R.id.notice));
        tap(R.id.manage);
        assertEquals("android.intent.action.VIEW https://northgate.example/account", nextStarted());
        tap(R.id.notice_action);
        assertEquals("android.intent.action.VIEW https://northgate.example/account", nextStarted());
    }

    @Test
    public void killSwitchOpensVpnSettings() {
        logIn(false);
        activity = launch();
        tap(R.id.kill_switch);
        assertEquals("android.settings.VPN_SETTINGS null", nextStarted());
    }

    @Test
    public void logOutDeletesDeviceAndWipes() throws Exception {
        pay();
        logIn(true);
        activity = launch();
        KeyPair keys = new KeyPair();
        Device device = TunnelManager.api.registerDevice(ACCOUNT, keys.getPublicKey().toBase64());
        TunnelManager.store.saveDevice(new StoredDevice(device.id, keys.getPrivateKey().toBase64(), device.ipv4,
                device.ipv6, System.currentTimeMillis(), null));
        assertEquals(1, api.accounts.get(ACCOUNT).devices.size());

        tap(R.id.logout);
        // Log-out asks for confirmation first; only the positive button goes on.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(api.accounts.get(ACCOUNT).devices.isEmpty());
        // Every stored preference is gone, not just the account number.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(shows(R.id.login) && !shows(R.id.main));
    }

    @Test
    public void daysLeftTexts() {
        logIn(false);
        activity = launch();
        Instant now = Instant.now();
        // 73 hours gives 3 days and 36 hours gives 1, so part days are dropped; a past date or an
        // expiry that does not parse gives 0, never a negative count.
        String[][] cases = {
            {now.plus(Duration.ofHours(3 * 24 + 1)).toString(), "3 days left"},
            {now.plus(Duration.ofHours(36)).toString(), "1 day left"},
            {now.plus(Duration.ofHours(1)).toString(), "0 days left"},
            {"2020-01-01T00:00:00Z", "0 days left"},
            {"soon", "0 days left"},
        };
        for (String[] c : cases) {
            // commit() writes at once, so render() reads the new values.
            prefs().edit().putBoolean("active", true).putString("expires_at", c[0]).commit();
            activity.render();
            assertEquals(c[1] + " · manage on the website", text(R.id.days_left));
        }
        // Inactive wins over any stored expiry, switching to the no-time text.
        prefs().edit().putBoolean("active", false).commit();
        activity.render();
        assertEquals("No time left · add time on the website", text(R.id.days_left));
    }
}
