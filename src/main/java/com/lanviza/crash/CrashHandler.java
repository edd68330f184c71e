package com.lanviza.crash;

/**
 * Chains in front of whatever default uncaught-exception handler was set when install ran, and
 * notifies the listener once.
 */
public class CrashHandler {
    private static Thread.UncaughtExceptionHandler defaultHandler = null;
    private static Thread.UncaughtExceptionHandler previousHandler = null;
    private static CrashListener listener = null;

    private static boolean inHandler = false;

    public static void install(CrashListener listener) {
        CrashHandler.listener = listener;

        // Installing twice would otherwise save this handler as the one to delegate to, and every
        // crash would call back into itself.
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            return;
        }

        // The handler saved by an earlier install moves here; crashes that arrive while one is
        // already being handled go to it.
        previousHandler = defaultHandler;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public static boolean isHandling() {
        return inHandler;
    }

    public static void uninstall() {
        if (defaultHandler != null) {
            // Only the default handler is restored; the listener and the inHandler flag keep their
            // values.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    final private static Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            handleException(thread, ex);
        }
    };

    private static void handleException(Thread thread, Throwable ex) {
        // The listener is notified only for the first crash; any later call is passed
        // straight on to the handler that was installed before the current default one, or to the
        // default one when there was none before it.
        Thread.UncaughtExceptionHandler next;
        if (inHandler) {
            next = previousHandler != null ? previousHandler : defaultHandler;
        } else {
            inHandler = true;
            if (listener != null) {
                listener.onCrash(thread, ex);
            }
            next = defaultHandler;
        }

        next.uncaughtException(thread, ex);
    }
}
