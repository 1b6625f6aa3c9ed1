/*
 * Base for the agent's Robolectric tests. Before each test it clears the agent's static
 * singletons, starts a local report server, points the app's manifest metadata at that server and
 * collects every logged message in logs. Tests then initialize through a builder, drive activity
 * lifecycles with session and read what the server received with reports. flush and idle keep
 * tests in step with the agent by dispatching a latch through AgentCore, so assertions see work
 * that was queued before them.
 */
package agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ReportServer;

/** Runs the agent against the server stand-in; each test starts as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTest {
    /**
     * Read once when the class loads, so restart can put back this handler after a test or the
     * agent has changed the default one.
     */
    private static final Thread.UncaughtExceptionHandler HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<String> logs = new ArrayList<>();
    protected ReportServer server;

    @Before
    public void startServer() throws Exception {
        // restart runs first so the listener, the server address and the final flush all act on a
        // fresh agent.
        restart();
        serve("{}");
        AnalyticsFacade.setLogListener((priority, tag, message) -> logs.add(message));
        flush();
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /** Forgets all that the agent holds in memory, as a new process would. */
    protected static void restart() {
        // Only in-memory state is cleared. What the agent has stored survives, and SessionTest
        // relies on this when the session count returns after initializing again.
        AgentCore.instance = null;
        AgentCore.sessionId = null;
        AgentCore.gppInfo = null;
        ServiceLocator.instance = null;
        ApiKeyStore.instance = null;
        ConfigValues.instance = null;
        Logger.disable();
        Logger.setLevel(Log.WARN);
        Thread.setDefaultUncaughtExceptionHandler(HANDLER);
    }

    protected void serve(String config) throws Exception {
        // The URL uses the port read back from the server's bound address, whatever port it was
        // given for 0.
        server = new ReportServer(0, config);
        pointAt("http://127.0.0.1:" + server.server.getAddress().getPort());
    }

    protected void pointAt(String address) {
        Bundle metaData = new Bundle();
        // The agent takes its server address from this metadata key, so rewriting it redirects
        // later uploads, for example to port 1, where the tests expect uploads to fail.
        metaData.putString("app.analytics.server", address);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    protected void initialize(AgentBuilder builder) throws Exception {
        // Logging is forced on at DEBUG so the agent's messages reach logs, and flush waits for
        // the queued initialization work.
        builder.setLogEnabled(true).setLogLevel(Log.DEBUG).initialize(app, "key");
        flush();
    }

    /** Waits until the agent has run every action dispatched so far. */
    protected static void flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AgentCore.getInstance().dispatch(done::countDown);
        // The await result is not checked, so if the queue never reaches the latch the test goes
        // on after ten seconds.
        done.await(10, TimeUnit.SECONDS);
    }

    protected static void idle(long millis) throws Exception {
        // Advancing the main looper's clock fires delayed main-thread work, such as a session
        // timing out, and flush then lets whatever that work dispatched finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        flush();
    }

    /** One session of an activity around the calls; returns the last report the server received. */
    protected JSONObject session(Calls calls) throws Exception {
        // Creating and starting an activity opens the session. After calls, stopping it and idling
        // 10 seconds is long enough in these tests for the ended session's report to reach the
        // server.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        flush();
        calls.run();
        activity.stop();
        idle(10_000);
        List<JSONObject> reports = reports();
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    protected List<JSONObject> reports() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (List<String> reports : server.reports.values()) {
            for (String report : reports) {
                // Each string the server stored is parsed as one JSON report, in the order the
                // server's map and lists yield them.
                all.add(new JSONObject(report));
            }
        }
        return all;
    }

    protected interface Calls {
        void run() throws Exception;
    }
}
