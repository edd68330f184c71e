/*
 * Asks the PackageManager about this app's own package. hasPermission checks the manifest's
 * requested permissions, not whether they were granted, and isActivityDeclared checks whether the
 * manifest declares the activity class.
 */
package com.lanviza.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionChecker {

    /**
     * True when the app's manifest lists the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest requests none, which gives false.
            return requested != null && Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        try {
            // Throws NameNotFoundException when the manifest lacks the activity.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
