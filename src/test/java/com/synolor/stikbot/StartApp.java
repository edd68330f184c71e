/*
 * Launches FragmentManagerActivity under Robolectric with the SDK server running, prints the
 * visible texts and clickable images of its view tree, then draws the decor view into a PNG. The
 * server is started before launch and stopped in a finally block, so it is up while the activity
 * starts and is freed even when launch or drawing throws.
 */
package com.synolor.stikbot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import sdkserver.SdkServer;

/**
 * The app's start (README: mvn test -Dtest=StartApp), left out of the test suite: starts the SDK's
 * stand-in server, launches FragmentManagerActivity in Robolectric, prints what the screen shows
 * and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        SdkServer.start(SdkServer.DEFAULT_PORT);
        // The device is an x86 one: FFmpegAndroid asks a native ARM helper only on ARM devices.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        try {
            FragmentManagerActivity activity = Robolectric.setupActivity(FragmentManagerActivity.class);
            // Runs the tasks posted to the main looper during launch, so the view tree is complete
            // and laid out before it is read and drawn.
            shadowOf(getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(root, "");
            // The size comes from layout: at 360x640 dp and xhdpi (2 px per dp) that is at most
            // 720x1280, and a zero width or height would make createBitmap throw.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The target folder must already exist, or this throws FileNotFoundException.
            FileOutputStream out = new FileOutputStream("target/start-screen.png");
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== screen written to target/start-screen.png");
        } finally {
            SdkServer.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids of the app's own resources, whose top byte is 0x7f, are named; framework ids
        // and ids made at run time give an empty name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println(indent + "[image button] " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
