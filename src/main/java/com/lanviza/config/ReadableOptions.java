/*
 * A read-only view of the SDK's recording settings. It declares getters only: boolean switches for
 * each data source and behaviour, plus numbers for the JPEG quality, scale, screenshot interval,
 * session length cap and shake limit. Callers can read the settings through this type but cannot
 * change them.
 */
package com.lanviza.config;

/**
 * The recording settings as the rest of the SDK reads them.
 */
public interface ReadableOptions {
    boolean isLogcatEnabled();
    boolean isCpuEnabled();
    boolean isWifiEnabled();
    boolean isBatteryEnabled();
    boolean isNetworkEnabled();
    boolean isMemoryEnabled();
    boolean isPhoneSignalEnabled();
    boolean isVideoEnabled();
    boolean isVideoOnlyWifiEnabled();
    boolean isDataOnlyWifiEnabled();
    boolean isShakeForFeedback();
    boolean isHideUserInput();
    boolean isRecordOnBackground();
    boolean isUserInteractionEnabled();
    int getJpegQuality();
    float getQualityScale();
    long getScreenshotInterval();
    long getSessionLengthCap();
    boolean isAnrEnabled();
    boolean isInvalidateViewOnScreenshot();
    boolean isInvalidateNativeScript();
    boolean isInvalidateAppBar();
    int getMaxShakesAllowed();
    boolean isRecordViewTree();
    boolean isRecordTextOnScreen();
    boolean isFeedbackFooterDisabled();
}
