package agent;

import android.os.Build;

public final class SdkVersionChecker {
    private SdkVersionChecker() {
    }

    /** True when the device's API level is at least the given one. */
    public static boolean isAtLeast(int apiLevel) {
        // isAtLeast(26) is true on API level 26 and above.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
