/*
 * Checks how logged errors and uncaught exceptions reach session reports: what each error carries,
 * which calls are left out, and how the capture setting decides whether an uncaught exception is
 * kept.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class ErrorTest extends AgentTest {
    @Test
    public void errorsCarryTheSessionsBreadcrumbs() throws Exception {
        // Logged before initialize, so it is not among the two errors the report is expected to
        // hold.
        AnalyticsFacade.logErrorNoParams("early", "before initialize", "Early");
        initialize(new AgentBuilder());
        JSONArray errors = session(() -> {
            AnalyticsFacade.logBreadcrumb("opened");
            AnalyticsFacade.logErrorWithParams("load", "failed", "LoadError", Map.of("page", "2"));
            // With an empty message this call is not reported. Only the first load error and the
            // parse error reach the report.
            AnalyticsFacade.logErrorWithParams("load", "", "LoadError", null);
            AnalyticsFacade.logBreadcrumb("retried");
            AnalyticsFacade.logErrorWithThrowable("parse", "bad", new NumberFormatException("x"), null);
        }).getJSONArray("errors");
        assertEquals(2, errors.length());
        JSONObject load = errors.getJSONObject(0);
        // Breadcrumbs are the ones logged before each error: load sees only opened, while parse
        // sees opened and retried.
        assertEquals("load failed LoadError 2 [\"opened\"]", String.join(" ", load.getString("id"), load.getString("message"),
                load.getString("class"), load.getJSONObject("params").getString("page"), load.getString("breadcrumbs")));
        // The stack is taken at the call, so its first frame is in this test class.
        assertTrue(load.getJSONArray("stack").getString(0).contains("ErrorTest"));
        JSONObject parse = errors.getJSONObject(1);
        assertEquals("java.lang.NumberFormatException", parse.getString("class"));
        assertEquals("[\"opened\",\"retried\"]", parse.getString("breadcrumbs"));
        // A new session starts with no errors, so errors do not carry over.
        assertEquals(0, session(() -> { }).getJSONArray("errors").length());
    }

    @Test
    public void anUncaughtExceptionIsKeptForTheNextUploadWhileCaptured() throws Exception {
        // Counts calls that reach the earlier default handler. The agent's handler is expected to
        // pass every exception on to it.
        int[] passedOn = {0};
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0]++);
        initialize(new AgentBuilder().setForceStartSession(true));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash is captured but not uploaded until a report is sent.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(reports().isEmpty());
        AnalyticsFacade.setCaptureUncaughtExceptions(false);
        flush();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("not captured"));
        // Both exceptions are passed on, whether captured or not.
        assertEquals(2, passedOn[0]);
        session(() -> { });
        // The captured crash goes in its own first report, ahead of the empty session's report.
        assertEquals(2, reports().size());
        JSONObject crash = reports().get(0).getJSONArray("errors").getJSONObject(0);
        assertEquals("java.lang.IllegalStateException crash", crash.getString("class") + " " + crash.getString("message"));
        assertEquals(0, reports().get(1).getJSONArray("errors").length());
    }
}
