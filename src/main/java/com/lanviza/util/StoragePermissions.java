/*
 * True when the calling process or this app holds the external storage write permission at run
 * time.
 */
package com.lanviza.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class StoragePermissions {

    public static boolean isGranted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
