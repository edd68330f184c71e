/*
 * Drives the offer of an app update. parseUpdateInfo loads the update fields from JSON and arms
 * the object. showDialog checks the platform and manifest, then asks the user, and "Yes" leads to
 * AutoUpdateActivity or a browser page. Results go to UpdateListener, and failures carry an int
 * code: 0 when there is no usable activity, 1 for bad update JSON, 2 when the user says No, 3 and
 * 4 for AutoUpdateActivity's not-permitted and download-failed callbacks, 5 when the activity is
 * undeclared, and 6 when the install permission and a download URL are both missing. Every failure
 * path calls reset, which sets idle, so showDialog does nothing again until a new parse succeeds.
 */
package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.util.DialogFactory;
import com.lanviza.util.PermissionChecker;
import com.lanviza.util.StoragePermissions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manage the logic for an update dialog
 * When having info about an update, call parseUpdateInfo and then call showDialog
 *
 */
public class UpdateDialog {

    private String appName;
    private String newVersion;
    private String upgradeUrl;
    /**
     * Stays true until parseUpdateInfo succeeds; while it is true, showDialog returns at once.
     */
    private boolean idle = true;
    private AlertDialog dialog;
    private final UpdateListener listener;
    private String downloadUrl;

    public UpdateDialog(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Launch the activity that installs the new version
     * @param activity
     */
    private void launchUpdater(Activity activity) {
        // Each failure path resets before notifying, so the listener always sees the object
        // already idle.
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onFailed(0);
            return;
        }

        // The listener is set on AutoUpdateActivity before the activity is started, so its
        // callbacks reach this instance. The two failure callbacks reset first, while accept and
        // decline are passed on without a reset.
        AutoUpdateActivity.setListener(new AutoUpdateActivity.Listener() {

            @Override
            public void onNotPermitted() {
                reset();
                listener.onFailed(3);
            }

            @Override
            public void onDownloadFailed() {
                reset();
                listener.onFailed(4);
            }

            @Override
            public void onAccepted() {
                listener.onAccepted();
            }

            @Override
            public void onDeclined() {
                listener.onDeclined();
            }
        });

        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Together with NEW_TASK, CLEAR_TASK starts the updater in a fresh task and clears any
        // existing task for it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("isUpgradeMandatory", false);

        activity.startActivity(intent);
    }

    /**
     * Open the download page in a browser
     * @param activity
     */
    private void openDownloadPage(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onFailed(0);
            return;
        }

        // buildUpon().build() yields an unchanged copy of the parsed Uri.
        Uri webpage = Uri.parse(downloadUrl)
                .buildUpon()
                .build();

        activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
    }

    private void reset() {
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        idle = true;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * Show a dialog when there is a update.
     * There will be 2 buttons 'Yes' that try to update and 'No' that reset the updater
     *
     * @param activity
     */
    public void showDialog(final Activity activity) {
        if (idle) {
            return;
        }

        if (activity == null) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            listener.onFailed(0);
            return;
        }

        // From API 26, app installs need REQUEST_INSTALL_PACKAGES. Without it, the update can
        // still go through the download page, so code 6 is sent only when downloadUrl is also
        // empty, which includes the "" that optString gives when the key is absent.
        if (Build.VERSION.SDK_INT > 25 && !PermissionChecker.hasPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES) && TextUtils.isEmpty(downloadUrl)) {
            Log.w(Constants.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            reset();
            listener.onFailed(6);
            return;
        }

        if (!PermissionChecker.isActivityDeclared(activity, AutoUpdateActivity.class)) {
            Log.w(Constants.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            listener.onFailed(5);
            return;
        }

        String message = "Would you like to download and install the new version?";
        if (!StoragePermissions.isGranted(activity)) {
            message += " (Storage permission will be required)";
        }

        // Show dialog
        dialog = DialogFactory.createBuilder(activity)
                .setTitle("New version is available")
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same test as in showDialog: the in-app updater is used on API 25 and
                        // below or when the permission is held; otherwise the download page is
                        // opened.
                        if (Build.VERSION.SDK_INT <= 25 || PermissionChecker.hasPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                            launchUpdater(activity);
                        } else {
                            openDownloadPage(activity);
                        }
                        // UpdateDialog.this is needed because the click parameter named dialog
                        // shadows the field. Only dialog and appName are cleared here, so
                        // hasUpdate turns false while idle stays false.
                        UpdateDialog.this.dialog = null;
                        appName = null;
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reset();
                        UpdateDialog.this.listener.onFailed(2);
                    }
                }).create();
        dialog.show();
    }

    /**
     * getString throws when appName, newVersion or upgradeUrl is missing, which leads to
     * onFailed(1). Any fields assigned before the throw keep their values, so appName alone being
     * present still makes hasUpdate true.
     */
    public void parseUpdateInfo(JSONObject info) {
        try {
            appName = info.getString("appName");
            newVersion = info.getString("newVersion");
            upgradeUrl = info.getString("upgradeUrl");
            downloadUrl = info.optString("downloadUrl");
            idle = false;
        } catch (JSONException e) {
            idle = true;
            Log.d(Constants.TAG, "Fail to update, can parse data", e);
            listener.onFailed(1);
        }

    }

    /**
     * Dismisses without calling reset, so idle stays false and a later showDialog offers the same
     * update again.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
        dialog = null;
    }

    /**
     * @return true if there is a new version available
     */
    public boolean hasUpdate() {
        // Based on appName alone, which both reset and the Yes handler set to null.
        return (appName != null);
    }

    /**
     * Listener to get notice of success or failure of update
     */
    public interface UpdateListener {
        void onAccepted();
        void onFailed(int errorCode);
        void onDeclined();
    }

}
