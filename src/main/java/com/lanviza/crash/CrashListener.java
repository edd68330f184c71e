package com.lanviza.crash;

public interface CrashListener {
    /**
     * Called once with the first uncaught crash, before the previous handler runs.
     */
    void onCrash(Thread thread, Throwable throwable);
}
