/*
 * Routes several button clicks on the main screen through one View.OnClickListener class, choosing
 * the behavior by the action code given at construction. Codes 0 to 7 cast target to MainActivity,
 * and every other code casts it to Function0 and runs it. The handlers start the update
 * download, toggle the tunnel, open system VPN settings, confirm logout, or delegate to
 * MainActivity methods. Background work goes to the shared executors of FileDownloader and
 * TunnelManager rather than running on the click thread.
 */
package app.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.view.View;

import net.dordeno.android.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the switch branch in onClick. It must agree with the type of target, or the cast
     * throws ClassCastException.
     */
    public final int action;

    /**
     * A MainActivity for codes 0–7 and a Function0 for any other code.
     */
    public final Object target;

    public ActionClickListener(int i3, Object obj) {
        this.action = i3;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 2, 5 and 6 all call onSharedButtonClicked.
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Acts only when an update manifest is available and no download has been started
                // from here.
                if (FileDownloader.latestUpdate != null
                        && !FileDownloader.busy) {
                    UiUpdater uiUpdater = new UiUpdater(1, mainActivity);
                    // The manifest is read again into a local. If it is null by now,
                    // showMessage(null) runs instead of a download.
                    UpdateManifest updateManifest = FileDownloader.latestUpdate;
                    if (updateManifest == null) {
                        uiUpdater.invoke(null);
                    } else if (mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        // Setting the flag before queueing makes the guard above reject later
                        // taps, so one tap queues at most one UpdateTask.
                        FileDownloader.busy = true;
                        FileDownloader.executor.execute(
                                new UpdateTask(updateManifest, mainActivity, uiUpdater));
                    } else {
                        // Without permission to install packages, the settings screen for this
                        // package is opened. If that cannot start, the message below still tells
                        // the user what to do.
                        try {
                            mainActivity.startActivity(
                                    new Intent(
                                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:" + mainActivity.getPackageName())));
                        } catch (Throwable unused) {
                        }
                        uiUpdater.invoke(
                                "Allow northwind to install updates, then tap Update again.");
                    }
                    // Runs in every branch, so the screen reflects the new disabled flag or
                    // message.
                    mainActivity.render();
                }
                break;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.login();
                break;
            case 2:
                MainActivity mainActivity3 = (MainActivity) this.target;
                mainActivity3.openAccountPage();
                break;
            case 3:
                MainActivity mainActivity4 = (MainActivity) this.target;
                TunnelState tunnelState = TunnelManager.state;
                // A connected or connecting tunnel is handed to ControllerTask(3) on the tunnel
                // executor.
                if ((tunnelState instanceof Connected)
                        || Intrinsics.areEqual(
                                tunnelState, ConnectingState.INSTANCE)) {
                    TunnelManager.executor.execute(new ControllerTask(3));
                } else if (TunnelManager.isActive()) {
                    // VpnService.prepare returns null once the user has already granted VPN
                    // consent, so the country task can start right away.
                    Intent intentPrepare = VpnService.prepare(mainActivity4);
                    if (intentPrepare == null) {
                        TunnelManager.executor.execute(new CountrySelectTask(null, false));
                    } else {
                        // pendingLaunch is cleared before the consent screen is launched with
                        // request code 1.
                        mainActivity4.setPendingLaunch(null);
                        mainActivity4.startActivityForResult(intentPrepare, 1);
                    }
                }
                break;
            case 4:
                Context context = (MainActivity) this.target;
                context.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                break;
            case 5:
                MainActivity mainActivity5 = (MainActivity) this.target;
                mainActivity5.openAccountPage();
                break;
            case 6:
                MainActivity mainActivity6 = (MainActivity) this.target;
                mainActivity6.openAccountPage();
                break;
            case 7:
                MainActivity mainActivity7 = (MainActivity) this.target;
                // The positive button runs ReconnectDialogListener. The null listener makes Cancel
                // just close the dialog.
                new AlertDialog.Builder(mainActivity7)
                        .setMessage(
                                "Log out of this phone? Without your account number you cannot get"
                                        + " back in: note it down first.")
                        .setPositiveButton("Log out", new ReconnectDialogListener(mainActivity7))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            default:
                // Any code above 7 lands here, so target must be a Function0.
                Function0 pendingAction = (Function0) this.target;
                pendingAction.invoke();
                break;
        }
    }
}
