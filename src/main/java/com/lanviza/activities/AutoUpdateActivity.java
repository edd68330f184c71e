/*
 * Shows a progress dialog, then gets write-storage permission, asked at runtime on API 23 and
 * later. It downloads the APK on a background thread into the public Downloads folder as
 * appName-newVersion.apk, then starts the package installer. Each outcome reaches the static
 * Listener set by setListener: not permitted, download failed, accepted once the installer starts,
 * or declined from Cancel. The volatile cancelled flag is written by the dialog and read after the
 * download, so a cancel during the download stops the install.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.DialogFactory;
import com.lanviza.util.FileUtils;
import com.lanviza.util.StoragePermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version at the "upgradeUrl" extra into the Downloads folder and hands it to
 * the package installer. Cancel, absent when the upgrade is mandatory, declines it.
 */
public class AutoUpdateActivity extends Activity {

    public interface Listener {
        void onNotPermitted();

        void onDownloadFailed();

        void onAccepted();

        void onDeclined();
    }

    /**
     * Static and called for every outcome, so setListener has to run before the activity starts.
     */
    private static Listener listener;
    private AlertDialog dialog;
    private volatile boolean cancelled;

    public static void setListener(Listener listener) {
        AutoUpdateActivity.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AlertDialog.Builder builder = DialogFactory.createBuilder(this)
                .setTitle(intent.getStringExtra("appName") + " " + intent.getStringExtra("newVersion"))
                .setMessage("Downloading the new version...")
                .setCancelable(false);
        // For a mandatory upgrade there is no Cancel and the dialog cannot be cancelled, so it
        // ends only with a download, a failure or a denial.
        if (!intent.getBooleanExtra("isUpgradeMandatory", false)) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                    listener.onDeclined();
                    finish();
                }
            });
        }
        dialog = builder.show();

        if (StoragePermissions.isGranted(this)) {
            download();
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Request code 1 is not checked in onRequestPermissionsResult, because this is the
            // only request made.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            // Below API 23, permissions are granted at install time and cannot be asked for at
            // runtime.
            notPermitted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        } else {
            notPermitted();
        }
    }

    private void notPermitted() {
        dialog.dismiss();
        listener.onNotPermitted();
        finish();
    }

    private void download() {
        final String upgradeUrl = getIntent().getStringExtra("upgradeUrl");
        final File file = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                getIntent().getStringExtra("appName") + "-" + getIntent().getStringExtra("newVersion") + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = false;
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
                    // Any status outside 200-299 is a failure. For example, 404 gives 404/100 = 4.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    FileUtils.copy(connection.getInputStream(), new FileOutputStream(file));
                    downloaded = true;
                } catch (Exception e) {
                    Log.w(Constants.TAG, "Could not download " + upgradeUrl, e);
                }
                // Copied to a final local so the UI runnable can read it.
                final boolean success = downloaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel during the download has already reported the decline and
                        // finished, so nothing more is reported.
                        if (!cancelled) install(success ? file : null);
                    }
                });
            }
        }, "lanviza-update").start();
    }

    private void install(File apk) {
        dialog.dismiss();
        if (apk == null) {
            listener.onDownloadFailed();
            finish();
            return;
        }
        Intent install;
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 a file URI cannot be passed to another app. The APK is shared through
            // the FileProvider with authority packageName + .lanviza.fileprovider, and read access
            // is granted.
            install = new Intent(Intent.ACTION_INSTALL_PACKAGE, FileProvider.getUriForFile(this, getPackageName() + ".lanviza.fileprovider", apk));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        startActivity(install);
        // Accepted means the installer was started, not that the install finished.
        listener.onAccepted();
        finish();
    }
}
