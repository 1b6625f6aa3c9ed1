package app.analytics;

/** Receives each message that the agent logs, with its android.util.Log priority. */
public interface LogListener {
    /**
     * The agent calls this only for messages at or above the set level, and only while logging is
     * enabled.
     */
    void onLog(int priority, String tag, String message);
}
