/*
 * Update runnable that works in two stages. A mode 0 instance downloads the package, checks the
 * manifest and then the bytes against it, writes the file under the cache directory and confirms
 * its version code, turning every failure into one error text. It then posts a mode 1 instance to
 * Updater.mainHandler carrying that text, or null on success. The mode 1 instance clears
 * Updater.inProgress, opens the package installer on success and hands the result to the
 * UiUpdater, so that callback always runs on the main thread.
 */
package app.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;

import app.wireguard.util.Utils;

/**
 * Mode 0 downloads, verifies and stores the update, then posts mode 1 to the main thread,
 * which starts the installer on success and reports the result.
 */
public final class UpdateTask implements Runnable {
    public final int mode;
    /**
     * Holds the manifest in mode 0 and the error text or null in mode 1; run casts it according to
     * the mode.
     */
    public final Object payload;
    public final UiUpdater callback;
    public final Activity activity;

    /**
     * Builds the result stage (mode 1) and is called only from the mode 0 stage; the parameter
     * order differs from the other constructor, and that is what tells the two apart.
     */
    public UpdateTask(String error, UiUpdater uiUpdater, Activity activity) {
        this.mode = 1;
        this.payload = error;
        this.callback = uiUpdater;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    UpdateManifest manifest = (UpdateManifest) this.payload;
                    String error;
                    try {
                        // The manifest size bounds the download. The manifest is checked only
                        // after the bytes arrive, and the artifact check runs only when the
                        // manifest check returned null.
                        byte[] bytes = FileDownloader.downloadBytes(System.getProperty("dordeno.update.apk", "https://sampleapp.example/download/sampleapp-android.apk"), manifest.size);
                        error = UpdateVerifier.verifyManifest(manifest);
                        if (error == null) {
                            error = UpdateVerifier.verifyDownload(bytes, manifest);
                        }
                        // Nothing is written to disk unless both checks passed.
                        if (error == null) {
                            File file = new File(this.activity.getCacheDir(), "updates/sampleapp.apk");
                            File parentFile = file.getParentFile();
                            // Creates the updates directory on first use; if it still cannot be
                            // created, opening the stream throws and the catch below reports it.
                            if (parentFile != null) {
                                parentFile.mkdirs();
                            }
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                stream.write(bytes);
                            } catch (Throwable t) {
                                Utils.closeFinally(stream, t);
                                throw t;
                            }
                            stream.close();
                            // Reads the version from the written file rather than trusting the
                            // manifest, so the package offered for install is the one that was
                            // checked.
                            PackageInfo archiveInfo = this.activity.getPackageManager()
                                    .getPackageArchiveInfo(file.getPath(), 0);
                            Long versionCode;
                            if (archiveInfo == null) {
                                versionCode = null;
                            } else if (Build.VERSION.SDK_INT >= 28) {
                                versionCode = archiveInfo.getLongVersionCode();
                            } else {
                                versionCode = (long) archiveInfo.versionCode;
                            }
                            // The stored package has to carry exactly the version the manifest announced.
                            if (versionCode == null || versionCode.longValue() != manifest.versionCode) {
                                // A mismatch or an unreadable package deletes the file, so the
                                // installer is never offered it.
                                file.delete();
                                error = "The downloaded app is not the announced version.";
                            }
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // Any exception from the download, the checks or the file writing ends up
                        // here; when the exception has no message, the text falls back to network
                        // error.
                        error = "Update failed: ".concat(message == null ? "network error" : message);
                    }
                    // Posting moves the result to the main thread, where the UI callback and
                    // startActivity run.
                    FileDownloader.mainHandler.post(new UpdateTask(error, this.callback, this.activity));
                    return;
                }
            default:
                {
                    String error = (String) this.payload;
                    // Cleared on failure as well, so another update can be started.
                    FileDownloader.busy = false;
                    if (error == null) {
                        Uri uri = Uri.parse("content://net.sampleapp.updates/sampleapp.apk");
                        // NEW_TASK lets the installer start outside the activity's task, and the
                        // read grant lets it open the content URI. If the launch fails, the
                        // failure is ignored and the result is still reported as null.
                        Intent intent = new Intent("android.intent.action.VIEW")
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            this.activity.startActivity(intent);
                        } catch (Throwable ignored) {
                        }
                    }
                    // The callback receives null on success or the error text.
                    this.callback.invoke(error);
                    return;
                }
        }
    }

    /**
     * Builds the work stage (mode 0). It downloads over the network and writes files, so it has to
     * run off the main thread.
     */
    public UpdateTask(UpdateManifest updateManifest, Activity activity, UiUpdater uiUpdater) {
        this.mode = 0;
        this.payload = updateManifest;
        this.activity = activity;
        this.callback = uiUpdater;
    }
}
