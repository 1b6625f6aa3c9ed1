package agent;

import android.content.Context;

/** Keeps the application context that initialize was given. */
public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    public static void setContext(Context newContext) {
        // The application context, so holding it keeps no activity alive.
        context = newContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
