/*
 * Listens to the accelerometer from construction until stop() and runs the given Runnable on each
 * shake. Each reading is turned into g by dividing every axis by Earth's gravity. When the
 * magnitude passes the threshold and at least a second of event time has passed since the last
 * shake, the time is stored and the Runnable is called.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells of each shake of the device: an accelerometer reading above 2.7 g, at most one a second.
 * A device without an accelerometer never tells.
 */
public class ShakeDetector implements SensorEventListener {
    private static final double SHAKE_G = 2.7;
    private static final long GAP_NS = 1000000000L;

    private final SensorManager sensors;
    private final Runnable onShake;
    /**
     * Starts one gap before zero, so a first shake with a timestamp of 0 or later is never held
     * back.
     */
    private long lastShake = -GAP_NS;

    public ShakeDetector(Context context, Runnable onShake) {
        this.onShake = onShake;
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double x = event.values[0] / SensorManager.GRAVITY_EARTH;
        double y = event.values[1] / SensorManager.GRAVITY_EARTH;
        double z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: a reading of (20, 15, 10) m/s² becomes about (2.04, 1.53, 1.02) g, with a
        // magnitude of about 2.75, so it counts as a shake if a second has passed.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_G && event.timestamp - lastShake >= GAP_NS) {
            lastShake = event.timestamp;
            onShake.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
