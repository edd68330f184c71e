/*
 * Returns a plain AlertDialog.Builder bound to the activity, for callers to fill in.
 */
package com.lanviza.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogFactory {

    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }
}
