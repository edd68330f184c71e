package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * The android.hardware.Camera calls CameraActivity makes: how many cameras there are, opening
 * one, its facing and sensor orientation, and the display orientation GPUImage needs for it.
 */
public class CameraHelper {

    /** A camera's facing (Camera.CameraInfo.CAMERA_FACING_*) and sensor orientation in degrees. */
    public static class CameraInfo {
        public int facing;
        public int orientation;
    }

    public CameraHelper(Context context) {
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /** Opens the camera with this id; throws if it is missing or in use. */
    public Camera getCamera(int id) {
        return Camera.open(id);
    }

    public void fillCameraInfo(int id, CameraInfo out) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        out.facing = info.facing;
        out.orientation = info.orientation;
    }

    /**
     * Degrees the camera's picture turns to stand upright on the activity's display: the sensor
     * orientation with the display rotation added for the front camera, taken away for the back.
     */
    public int getOrientation(Activity activity, int id) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        CameraInfo info = new CameraInfo();
        fillCameraInfo(id, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
