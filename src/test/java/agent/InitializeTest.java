/*
 * Checks initialize's key checks and run-once rule, that an added module is called once with the
 * application, how the log listener filters by enabled state and level, how the agent behaves when
 * the device reports SDK 15, and the agent version string.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;
import app.analytics.Module;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InitializeTest extends AgentTest {
    /**
     * Static and shared across tests, so CountingModule can record each init call; it is cleared
     * before it is used.
     */
    static final List<Context> initialized = new ArrayList<>();

    /**
     * A named class, because addModule throws for the lambda in anAnonymousModuleIsRefused.
     */
    public static class CountingModule implements Module {
        @Override
        public void init(Context context) {
            initialized.add(context);
        }
    }

    @Test
    public void initializeRunsOnceWithAGoodKey() throws Exception {
        AgentBuilder builder = new AgentBuilder();
        // An empty or null key throws and initializes nothing.
        assertThrows(IllegalArgumentException.class, () -> builder.initialize(app, ""));
        assertThrows(IllegalArgumentException.class, () -> builder.initialize(app, null));
        AnalyticsFacade.setLogEnabled(true);
        AnalyticsFacade.setLogLevel(Log.INFO);
        // Before initialize this only logs the not-initialized message, and the user id never
        // reaches the report.
        AnalyticsFacade.setUserId("early");
        assertEquals("Invalid call to setUserId. Flurry is not initialized", logs.get(0));
        initialized.clear();
        initialize(builder.addModule(new CountingModule()));
        assertTrue(AgentCore.getInstance().initialized.get());
        assertEquals(List.of(app), initialized);
        // A second initialize is refused with a log message, so the module is not called again.
        builder.initialize(app, "key");
        flush();
        assertEquals(1, initialized.size());
        assertTrue(logs.contains("Invalid call to Init. Flurry is already initialized"));
        JSONObject report = session(() -> { });
        assertFalse(report.has("userId"));
        assertEquals("key", report.getString("apiKey"));
    }

    @Test
    public void anAnonymousModuleIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new AgentBuilder().addModule(context -> { }));
    }

    @Test
    public void theListenerGetsWhatIsAtOrAboveTheLevelWhileEnabled() throws Exception {
        AnalyticsFacade.setLogEnabled(true);
        AnalyticsFacade.setLogLevel(Log.ERROR);
        // WARN is below ERROR, so only the error passes; once logging is disabled nothing passes,
        // even at ERROR.
        Logger.warning("Test", "below the level");
        Logger.error("Test", "at the level");
        AnalyticsFacade.setLogEnabled(false);
        Logger.error("Test", "while disabled");
        assertEquals(List.of("at the level"), logs);
        // The builder's settings replace the facade's, so INFO now passes and DEBUG does not.
        new AgentBuilder().setLogEnabled(true).setLogLevel(Log.INFO).initialize(app, "key");
        flush();
        Logger.info("Test", "at the builder's level");
        Logger.debug("Test", "below the builder's level");
        assertEquals(List.of("at the level", "at the builder's level"), logs);
    }

    @Test
    public void oldDevicesAreRefused() {
        assertTrue(AnalyticsFacade.isAgentSupported());
        AnalyticsFacade.setLogEnabled(true);
        // SDK_INT is set by reflection to mimic an older device, and finally sets it to 35 so
        // later tests see a supported one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            assertFalse(AnalyticsFacade.isAgentSupported());
            // On such a device setGppData returns false, getSessionId returns null and the refusal
            // is logged.
            assertFalse(AnalyticsFacade.setGppData("gpp", Set.of(2)));
            assertNull(AnalyticsFacade.getSessionId());
            assertTrue(logs.contains("Device SDK Version older than 16"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void theAgentVersionIsTheLibrarys() {
        assertEquals("1.0.0", AnalyticsFacade.getAgentVersionName());
    }
}
