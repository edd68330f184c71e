/*
 * Turns startup flags and an Arguments settings object into an Options value. parseArgs walks the
 * string flags first, each matched flag setting one option, then calls applySettings, whose values
 * come afterwards and so overwrite the flags for the same option. Small helpers turn text into
 * numbers: quality names into a JPEG quality and a scale, a seconds value into a clamped
 * screenshot interval in milliseconds, and a suffixed duration into a session cap.
 */
package com.lanviza.config;

import android.content.Context;
import android.util.Log;

import com.lanviza.Arguments;
import com.lanviza.Constants;
import com.lanviza.util.StringUtils;

public class OptionsParser {

    private final Context context;
    private final Arguments settings;

    public OptionsParser(Context applicationContext, Arguments settings) {
        this.context = applicationContext;
        this.settings = settings;
    }

    /**
     * Suffix m means minutes and s means seconds, so 5m gives 5 x 60 x 1000 = 300000 and 30s gives
     * 30000; unlimited gives -1, and any other text is logged and returns the 15 minute default,
     * 900000. A non-numeric part before m or s, as in xm, makes Long.valueOf throw
     * NumberFormatException, which is not caught here.
     */
    private long parseSessionLength(String sessionLengthValue) {
        if (sessionLengthValue.endsWith("m")) {
            String rawSessionLength = sessionLengthValue.substring(0, sessionLengthValue.length() - 1);
            Log.v(Constants.TAG, "Maximum session length is " + StringUtils.highlight(rawSessionLength) + " minutes");
            return Long.valueOf(rawSessionLength) * 60 * 1000l;
        }
        if (sessionLengthValue.endsWith("s")) {
            String rawSessionLength = sessionLengthValue.substring(0, sessionLengthValue.length() - 1);
            Log.v(Constants.TAG, "Maximum session length is " + StringUtils.highlight(rawSessionLength) + " sec");
            return Long.valueOf(rawSessionLength) * 1000l;
        }
        if (sessionLengthValue.equals("unlimited")) {
            return -1l; // unlimited
        }
        Log.v(Constants.TAG, "Unparsable " + StringUtils.highlight("session-length") + " value '" + StringUtils.highlight(sessionLengthValue) + "'");
        return 1000l * 60l * 15l; // default of 15 minutes
    }

    /**
     * Each enabled check runs before its disabled check, so a key reported as both ends up
     * disabled.
     */
    private void applySettings(Options options) {
        if (settings.isEnabled("cpu")) options.setCpuEnabled(true);
        if (settings.isDisabled("cpu")) options.setCpuEnabled(false);
        if (settings.isEnabled("logcat")) options.setLogcatEnabled(true);
        if (settings.isDisabled("logcat")) options.setLogcatEnabled(false);
        if (settings.isEnabled("gps")) options.setGpsEnabled(true);
        if (settings.isDisabled("gps")) options.setGpsEnabled(false);
        if (settings.isEnabled("wifi")) options.setWifiEnabled(true);
        if (settings.isDisabled("wifi")) options.setWifiEnabled(false);
        if (settings.isEnabled("battery")) options.setBatteryEnabled(true);
        if (settings.isDisabled("battery")) options.setBatteryEnabled(false);
        if (settings.isEnabled("network")) options.setNetworkEnabled(true);
        if (settings.isDisabled("network")) options.setNetworkEnabled(false);
        if (settings.isEnabled("memory")) options.setMemoryEnabled(true);
        if (settings.isDisabled("memory")) options.setMemoryEnabled(false);
        if (settings.isEnabled("phone-signal")) options.setPhoneSignalEnabled(true);
        if (settings.isDisabled("phone-signal")) options.setPhoneSignalEnabled(false);
        if (settings.isEnabled("mic")) options.setMicrophoneEnabled(true);
        if (settings.isDisabled("mic")) options.setMicrophoneEnabled(false);

        // The null default means an absent key leaves the option untouched;
        // disable-video-recording is inverted, so true turns video off.
        Boolean isDisableVideoRecording = settings.getBoolean("disable-video-recording", null);
        if (isDisableVideoRecording != null) options.setVideoEnabled(!isDisableVideoRecording);
        Boolean isVideoOnlyWifiEnabled = settings.getBoolean("video-only-wifi", null);
        if (isVideoOnlyWifiEnabled != null) options.setVideoOnlyWifiEnabled(isVideoOnlyWifiEnabled);

        String videoQuality = settings.getString("video-quality");

        if (videoQuality != null) {
            // The key name plus one separator character is cut from the returned string, so it
            // must begin with video-quality and one more character; a shorter string makes
            // substring throw.
            String quality = videoQuality.substring("video-quality".length() + 1);
            options.setJpegQuality(parseJpegQuality(quality));
            options.setQualityScale(parseQualityScale(quality));
        }

        String screenshotIntervalValue = settings.getString("screenshot-interval");
        if (screenshotIntervalValue != null) {
            String screenshotInterval = screenshotIntervalValue.substring("screenshot-interval".length() + 1);
            options.setScreenshotInterval(parseScreenshotInterval(screenshotInterval));
        }

        String sessionLengthValue = settings.getString("session-length");
        if (sessionLengthValue != null) {
            String rawSessionLengthValue = sessionLengthValue.substring("session-length".length() + 1);
            // The cap from settings can only shorten the current one: with a 900000 cap, 30m
            // (1800000) keeps 900000, 5m sets 300000, and unlimited (-1) sets -1.
            long defaultSessionLength = options.getSessionLengthCap();
            long sessionLengthCap = parseSessionLength(rawSessionLengthValue);

            options.setSessionLengthCap(Math.min(sessionLengthCap, defaultSessionLength));
        }
    }

    /**
     * Unknown quality names fall back to the high value, 72.
     */
    private int parseJpegQuality(String quality) {
        if (quality.equals("high")) return 72;
        if (quality.equals("medium")) return 48;
        if (quality.equals("low")) return 32;
        return 72;
    }

    private long parseScreenshotInterval(String screenshotIntervalValue) {
        try {
            float result = Float.valueOf(screenshotIntervalValue);
            // The value is in seconds and clamped to 0.5 to 10, so 0.2 gives 500, 3 gives 3000 and
            // 20 gives 10000; unparsable text gives the 1000 default.
            result = Math.min(10, Math.max(0.5f, result));
            return (long) (1000 * result);
        } catch (NumberFormatException e) {
        }
        return 1000;
    }

    private float parseQualityScale(String quality) {
        // Without a context the scale stays full; otherwise only high keeps 1, and every other
        // name, unknown ones included, halves it.
        if (context == null) return 1f;
        if (quality.equals("high")) return 1f;

        return .5f;
    }

    public ReadableOptions parseArgs(String[] args) {
        Options options = new Options();

        // Flags are checked in order, later ones overwrite earlier ones for the same option, and
        // unmatched flags are ignored.
        for (String flag : args) {
            if (flag.equals("logcat")) options.setLogcatEnabled(true);
            else if (flag.equals("cpu")) options.setCpuEnabled(true);
            else if (flag.equals("gps")) options.setGpsEnabled(true);
            else if (flag.equals("wifi")) options.setWifiEnabled(true);
            else if (flag.equals("battery")) options.setBatteryEnabled(true);
            else if (flag.equals("network")) options.setNetworkEnabled(true);
            else if (flag.equals("memory")) options.setMemoryEnabled(true);
            else if (flag.equals("mic")) options.setMicrophoneEnabled(true);
            else if (flag.equals("record-audio")) options.setRecordAudioEnabled(true);
            else if (flag.equals("phone-signal")) options.setPhoneSignalEnabled(true);
            else if (flag.equals("hide-user-input")) options.setHideUserInput(true);
            else if (flag.equals("video") || flag.equals("video=wifi")) options.setVideoEnabled(true);
            else if (flag.equals("video-only-wifi")) options.setVideoOnlyWifiEnabled(true);
            else if (flag.equals("data-only-wifi")) {
                // data-only-wifi sets both the video-only-wifi and the data-only-wifi options.
                options.setVideoOnlyWifiEnabled(true);
                options.setDataOnlyWifiEnabled(true);
            } else if (flag.equals("shake")) options.setShakeForFeedback(true);
            else if (flag.equals("video-front-camera")) options.setVideoFrontCamera(true);
            else if (flag.equals("record-on-background")) options.setRecordOnBackground(true);
            else if (flag.equals("anonymous")) options.setAnonymousEnabled(true);
            else if (flag.equals("verify-email")) options.setTesterEmailVerifyNeeded(true);
            else if (flag.equals("anr")) options.setAnrEnabled(true);
            else if (flag.equals("user-interactions")) options.setUserInteractionEnabled(true);
            else if (flag.startsWith("video-quality=")) {
                String quality = flag.substring("video-quality".length() + 1);
                options.setJpegQuality(parseJpegQuality(quality));
                options.setQualityScale(parseQualityScale(quality));
            }
            else if (flag.startsWith("screenshot-interval=")) {
                String rawScreenshotInterval = flag.substring("screenshot-interval".length() + 1);
                options.setScreenshotInterval(parseScreenshotInterval(rawScreenshotInterval));
            } else if (flag.startsWith("session-length=")) {
                String rawSessionLength = flag.substring("session-length".length() + 1);
                // Unlike applySettings, a session-length flag replaces the cap directly, so 30m
                // gives 1800000 here.
                options.setSessionLengthCap(parseSessionLength(rawSessionLength));
            } else if (flag.equals("x-invalidate-view-on-screenshot")) {
                options.setInvalidateViewOnScreenshot(true);
            } else if (flag.equals("x-invalidate-nativescript")) {
                options.setInvalidateNativeScript(true);
            } else if (flag.equals("x-invalidate-appbar")) {
                options.setInvalidateAppBar(true);
            } else if (flag.startsWith("max-shakes-allowed=")) {
                // A non-integer value makes Integer.valueOf throw NumberFormatException, which is
                // not caught.
                options.setMaxShakesAllowed(Integer.valueOf(flag.substring("max-shakes-allowed".length() + 1)));
            } else if (flag.startsWith("viewtree")) {
                options.setRecordViewTree(true);
            } else if (flag.startsWith("text-on-screen")) {
                options.setRecordTextOnScreen(true);
            } else if (flag.startsWith("disable-feedback-footer")) {
                options.setFeedbackFooterDisabled(true);
            }
        }
        // Settings run after all flags, so they take precedence, and applySettings also caps the
        // session length against whatever the flags set.
        applySettings(options);
        return options;
    }
}
