package app.analytics;

import android.content.Context;

/** A part added with AgentBuilder.addModule; initialize calls it once with the context. */
public interface Module {
    /**
     * addModule refuses a lambda with IllegalArgumentException, so the tests implement this as a
     * named static class.
     */
    void init(Context context);
}
