/*
 * Holds the settings built by OptionsParser: one private field per option with a default
 * initializer, a public setter for each, and getters marked @Override that implement
 * ReadableOptions. The parser fills a new instance from flags and settings and returns it typed as
 * ReadableOptions. Setters store values exactly as given, and the screenshot interval clamp and
 * the session cap minimum are applied in OptionsParser, not here.
 */
package com.lanviza.config;

public class Options implements ReadableOptions {

    /**
     * Default JPEG quality used when no video-quality option is given; OptionsParser maps high,
     * medium and low to 72, 48 and 32, so 80 is reached only through this default or
     * setJpegQuality.
     */
    private int jpegQuality = 80;
    /**
     * Scale factor that stays 1.0 unless set; OptionsParser sets either 1 or 0.5.
     */
    private float qualityScale = 1.0f;
    /**
     * Every feature flag below starts false and becomes true only through its setter.
     */
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    private boolean videoOnlyWifiEnabled = false;
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean videoFrontCamera = false;
    private boolean hideUserInput = false;
    private boolean invalidateViewOnScreenshot = false;
    private boolean invalidateNativeScript = false;
    private boolean invalidateAppBar = false;
    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean testerEmailVerifyNeeded = false;
    private boolean anrEnabled = false;
    private boolean userInteractionEnabled = false;
    private boolean recordViewTree = false;
    private boolean recordTextOnScreen = false;

    /**
     * Session cap in milliseconds: 1000 times 60 times 15 is 900000, fifteen minutes.
     */
    private long sessionLengthCap = 1000l * 60l * 15l; // 15 minutes session length. -1? unlimited.
    /**
     * Interval between screenshots in milliseconds; OptionsParser keeps parsed values between 500
     * and 10000.
     */
    private long screenshotInterval = 1000l;
    /**
     * Read through getMaxShakesAllowed; the max-shakes-allowed= flag replaces it.
     */
    private int maxShakesAllowed = 3;

    /**
     * Stays false unless a flag starting with disable-feedback-footer is parsed.
     */
    private boolean feedbackFooterDisabled = false;

    /**
     * All values come from the field initializers above.
     */
    public Options() {

    }

    public void setRecordTextOnScreen(boolean recordTextOnScreen) {
        this.recordTextOnScreen = recordTextOnScreen;
    }

    /**
     * Receives 1 or 0.5 from OptionsParser, but any other float is stored too.
     */
    public void setQualityScale(float qualityScale) {
        this.qualityScale = qualityScale;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * Takes milliseconds, with -1 stored like any other value; the minimum against the current cap
     * is taken by OptionsParser.applySettings, not by this setter.
     */
    public void setSessionLengthCap(long sessionLengthCap) {
        this.sessionLengthCap = sessionLengthCap;
    }

    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    @Override
    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public void setMaxShakesAllowed(int maxShakesAllowed) {
        this.maxShakesAllowed = maxShakesAllowed;
    }

    /**
     * Takes milliseconds and stores them unchecked; OptionsParser clamps parsed values to 0.5 to
     * 10 seconds before calling this.
     */
    public void setScreenshotInterval(long screenshotInterval) {
        this.screenshotInterval = screenshotInterval;
    }

    /**
     * Like the other on/off setters, OptionsParser may call this twice, once for a flag and again
     * from settings, and the settings call wins.
     */
    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    @Override
    public boolean isCpuEnabled() {
        return cpuEnabled;
    }

    /**
     * OptionsParser sets this true from the video flags and to the inverse of the
     * disable-video-recording setting when that setting is present.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
        this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return batteryEnabled;
    }

    /**
     * Sets only this flag; the data-only-wifi flag in OptionsParser also calls
     * setVideoOnlyWifiEnabled.
     */
    public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
        this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public void setCpuEnabled(boolean cpuEnabled) {
        this.cpuEnabled = cpuEnabled;
    }

    @Override
    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
        this.phoneSignalEnabled = phoneSignalEnabled;
    }

    @Override
    public boolean isPhoneSignalEnabled() {
        return phoneSignalEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    @Override
    public boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    @Override
    public boolean isDataOnlyWifiEnabled() {
        return dataOnlyWifiEnabled;
    }

    /**
     * Set from the record-audio flag, separate from the mic flag that drives setMicrophoneEnabled.
     */
    public void setRecordAudioEnabled(boolean recordAudioEnabled) {
        this.recordAudioEnabled = recordAudioEnabled;
    }

    @Override
    public boolean isShakeForFeedback() {
        return shakeForFeedback;
    }

    public void setBatteryEnabled(boolean batteryEnabled) {
        this.batteryEnabled = batteryEnabled;
    }

    @Override
    public boolean isHideUserInput() {
        return hideUserInput;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    @Override
    public boolean isRecordOnBackground() {
        return recordOnBackground;
    }

    public void setShakeForFeedback(boolean shakeForFeedback) {
        this.shakeForFeedback = shakeForFeedback;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    @Override
    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setVideoFrontCamera(boolean videoFrontCamera) {
        this.videoFrontCamera = videoFrontCamera;
    }

    @Override
    public float getQualityScale() {
        return qualityScale;
    }

    public void setHideUserInput(boolean hideUserInput) {
        this.hideUserInput = hideUserInput;
    }

    @Override
    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    public void setRecordOnBackground(boolean recordOnBackground) {
        this.recordOnBackground = recordOnBackground;
    }

    /**
     * Milliseconds, or -1, which is what OptionsParser produces for unlimited.
     */
    @Override
    public long getSessionLengthCap() {
        return sessionLengthCap;
    }

    public void setAnonymousEnabled(boolean anonymousEnabled) {
        this.anonymousEnabled = anonymousEnabled;
    }

    public void setTesterEmailVerifyNeeded(boolean testerEmailVerifyNeeded) {
        this.testerEmailVerifyNeeded = testerEmailVerifyNeeded;
    }

    @Override
    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    public void setAnrEnabled(boolean anrEnabled) {
        this.anrEnabled = anrEnabled;
    }

    @Override
    public boolean isInvalidateViewOnScreenshot() {
        return invalidateViewOnScreenshot;
    }

    /**
     * Each of the three x-prefixed flags in OptionsParser sets one invalidate option.
     */
    public void setInvalidateNativeScript(boolean invalidateNativeScript) {
        this.invalidateNativeScript = invalidateNativeScript;
    }

    @Override
    public boolean isInvalidateNativeScript() {
        return invalidateNativeScript;
    }

    @Override
    public boolean isInvalidateAppBar() {
        return invalidateAppBar;
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    /**
     * The format string and the argument list must stay in the same order, one specifier per
     * argument; a missing argument makes String.format throw MissingFormatArgumentException.
     */
    @Override
    public String toString() {
        return String.format("Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d,screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, userInteractionEnabled=%b}recordViewTree=%b, recordTextOnScreen=%b",
                jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled, dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled, microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap, screenshotInterval, shakeForFeedback, hideUserInput, recordOnBackground, anonymousEnabled, testerEmailVerifyNeeded, anrEnabled, recordAudioEnabled, userInteractionEnabled, recordViewTree, recordTextOnScreen);
    }

    public void setInvalidateViewOnScreenshot(boolean invalidateViewOnScreenshot) {
        this.invalidateViewOnScreenshot = invalidateViewOnScreenshot;
    }

    public void setInvalidateAppBar(boolean invalidateAppBar) {
        this.invalidateAppBar = invalidateAppBar;
    }

    /**
     * Defaults to 3; OptionsParser overwrites it from max-shakes-allowed=N through
     * Integer.valueOf.
     */
    @Override
    public int getMaxShakesAllowed() {
        return maxShakesAllowed;
    }

    @Override
    public boolean isRecordViewTree() {
        return recordViewTree;
    }

    /**
     * Set by any flag that starts with viewtree, not only by an exact match.
     */
    public void setRecordViewTree(boolean recordViewTree) {
        this.recordViewTree = recordViewTree;
    }

    @Override
    public boolean isRecordTextOnScreen() {
        return recordTextOnScreen;
    }

    @Override
    public boolean isFeedbackFooterDisabled() {
        return feedbackFooterDisabled;
    }

    public void setFeedbackFooterDisabled(boolean feedbackFooterDisabled) {
        this.feedbackFooterDisabled = feedbackFooterDisabled;
    }

}
