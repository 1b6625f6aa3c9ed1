package agent;

import android.util.Log;

import app.analytics.LogListener;

/**
 * The agent's log. Until initialize applies the builder's settings it has the builder's defaults:
 * off, at level Log.WARN. A message at or above the level goes to android.util.Log and to the
 * listener while logging is on.
 */
public final class Logger {
    private static volatile boolean enabled = false;
    private static volatile int level = Log.WARN;
    private static volatile LogListener listener;

    private Logger() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void setListener(LogListener newListener) {
        listener = newListener;
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public static void warning(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    private static void log(int priority, String tag, String message) {
        // Android's priorities rise with severity: at level WARN, info is dropped and warning and
        // error pass.
        if (!enabled || priority < level) {
            return;
        }
        Log.println(priority, tag, message);
        // Read once, so a listener set to null meanwhile is not called.
        LogListener current = listener;
        if (current != null) {
            current.onLog(priority, tag, message);
        }
    }
}
