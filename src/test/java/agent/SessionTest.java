/*
 * Checks the session lifecycle as activities start and stop: session ids and durations, a session
 * that continues within the timeout, the 5000 ms floor on that timeout, the session count kept
 * across restarts, forced background sessions, and what happens to a report whose upload fails or
 * is refused.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SessionTest extends AgentTest {
    @Test
    public void anActivitysSessionIsReported() throws Exception {
        initialize(new AgentBuilder());
        String[] sessionId = new String[1];
        JSONObject report = session(() -> {
            sessionId[0] = AnalyticsFacade.getSessionId();
            // Three seconds of looper time inside the session become its reported duration.
            idle(3000);
        });
        assertNotNull(sessionId[0]);
        assertEquals(sessionId[0], report.getString("sessionId"));
        assertEquals(3000, report.getLong("duration"));
        // After the session ends there is no current id.
        assertNull(AnalyticsFacade.getSessionId());
    }

    @Test
    public void anActivityBackWithinTheTimeoutContinuesTheSession() throws Exception {
        // With a 6000 ms timeout, an activity that comes back after 5000 ms continues the same
        // session, so only one report is sent.
        initialize(new AgentBuilder().setContinueSessionMillis(6000));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        flush();
        String sessionId = AnalyticsFacade.getSessionId();
        first.stop();
        idle(5000);
        session(() -> assertEquals(sessionId, AnalyticsFacade.getSessionId()));
        assertEquals(1, reports().size());
    }

    @Test
    public void aShortTimeoutIsRaisedTo5000() throws Exception {
        initialize(new AgentBuilder());
        // 2000 is raised to 5000, so the report appears after exactly 5000 ms of idle time and not
        // at 4999.
        AnalyticsFacade.setContinueSessionMillis(2000);
        Robolectric.buildActivity(Activity.class).create().start().stop();
        idle(4999);
        assertTrue(reports().isEmpty());
        idle(1);
        assertEquals(1, reports().size());
    }

    @Test
    public void theSessionCountIsKeptForTheKey() throws Exception {
        initialize(new AgentBuilder());
        session(() -> { });
        session(() -> { });
        // Each ended session is counted once.
        assertEquals(2, AnalyticsFacade.getSessionCount());
        restart();
        // Before initialize the count reads 0. Initializing with the same key brings back 2, so
        // the count lives outside the memory that restart clears.
        assertEquals(0, AnalyticsFacade.getSessionCount());
        initialize(new AgentBuilder());
        assertEquals(2, AnalyticsFacade.getSessionCount());
    }

    @Test
    public void aForcedSessionStartsInTheBackgroundOnlyWhileIncluded() throws Exception {
        // With background sessions excluded, a forced start gives no session.
        initialize(new AgentBuilder().setForceStartSession(true).setIncludeBackgroundSessions(false));
        assertNull(AnalyticsFacade.getSessionId());
        restart();
        // With background metrics included, a forced start opens a session with no activity, and
        // after 10 000 ms idle it is reported as a background session of that length.
        initialize(new AgentBuilder().setForceStartSession(true).setIncludeBackgroundMetrics(true));
        assertNotNull(AnalyticsFacade.getSessionId());
        idle(10_000);
        JSONObject report = reports().get(0);
        assertTrue(report.getBoolean("background"));
        assertTrue(report.getBoolean("includeBackgroundInMetrics"));
        assertEquals(10_000, report.getLong("duration"));
    }

    @Test
    public void aReportKeptWhileTheServerIsDownArrivesWithTheNext() throws Exception {
        String address = "http://127.0.0.1:" + server.server.getAddress().getPort();
        initialize(new AgentBuilder());
        // Port 1 makes the first upload fail, so that report is kept on the device and arrives
        // with the second once the address is restored, leaving the stored list empty.
        pointAt("http://127.0.0.1:1");
        session(() -> { });
        pointAt(address);
        session(() -> { });
        assertEquals(2, reports().size());
        assertEquals(0, ApiKeyStore.getInstance().getReports().length());
    }

    @Test
    public void pinningRefusesAPlainHttpServerAndKeepsTheReport() throws Exception {
        // The local server uses plain HTTP, so with pinning on the upload is refused, the report
        // stays stored and a message starting with SSL pinning refused is logged.
        initialize(new AgentBuilder().setSslPinningEnabled(true));
        session(() -> { });
        assertTrue(reports().isEmpty());
        assertEquals(1, ApiKeyStore.getInstance().getReports().length());
        assertTrue(logs.stream().anyMatch(message -> message.startsWith("SSL pinning refused")));
    }

    @Test
    public void pinsFromRemoteConfigReachTheNetworkSettings() throws Exception {
        // Replaces the default server with one whose config carries sslPins, to show they reach
        // the network provider's settings after initialize.
        server.server.stop(0);
        serve("{\"network\": {\"sslPins\": [\"pin\"]}}");
        initialize(new AgentBuilder());
        assertEquals("pin", ServiceLocator.getInstance().networkProvider.settings.getJSONArray("sslPins").get(0));
    }
}
