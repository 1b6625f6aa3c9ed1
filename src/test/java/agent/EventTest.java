/*
 * Checks that each kind of event call ends up in the session report's events array in call order,
 * with its own fields, and that the returned result says why a call was refused. A revenue event
 * logged before initialize is still recorded, while a plain event logged that early fails.
 */
package agent;

import static app.analytics.EventResult.kFlurryEventFailed;
import static app.analytics.EventResult.kFlurryEventParamsCountExceeded;
import static app.analytics.EventResult.kFlurryEventParamsMismatched;
import static app.analytics.EventResult.kFlurryEventRecorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;
import app.analytics.Event;
import app.analytics.Event.EventParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class EventTest extends AgentTest {
    private static final EventParam ITEM = new EventParam("item");
    /**
     * A standard event whose only mandatory param is item and which has no recommended params.
     */
    private static final Event PURCHASE = new Event("purchase", new EventParam[] {ITEM}, new EventParam[0]);

    @Test
    public void eventsAreReported() throws Exception {
        // Recorded even before initialize, and it comes first in the events array.
        assertEquals(kFlurryEventRecorded, AnalyticsFacade.logRevenueEvent("book", "b1", 2, 9.5, "EUR", "t1", Map.of("shop", "web")));
        initialize(new AgentBuilder());
        JSONArray events = session(() -> {
            assertEquals(kFlurryEventRecorded, AnalyticsFacade.logEvent("plain"));
            AnalyticsFacade.logEventWithValue("valued", "5");
            AnalyticsFacade.logEventWithParamsAndTag("tagged", Map.of("k", "v"), "tag");
            // Null params come out as an empty params object in the report.
            AnalyticsFacade.logEventWithParamsOptionalTiming("optional", null, false);
            AnalyticsFacade.startTimedEventWithParams("timed", Map.of("a", "1"));
            // Two seconds of looper time between start and end give the timed event a duration of
            // 2000.
            idle(2000);
            // The end call's params are merged with the start call's, so params hold a=1 and b=2,
            // and the end call's value 9 is kept.
            AnalyticsFacade.endTimedEventWithParams("timed", Map.of("b", "2"), "9");
            // A String key that the definition does not list is passed through next to the
            // mandatory item.
            AnalyticsFacade.logStandardEvent(PURCHASE, new Event.EventParams().putString(ITEM, "book").putString("extra", "x"));
        }).getJSONArray("events");
        JSONObject revenue = events.getJSONObject(0);
        assertEquals("revenue b1 2 9.5 EUR t1 web", String.join(" ", revenue.getString("name"), revenue.getString("productId"),
                revenue.getString("quantity"), revenue.getString("price"), revenue.getString("currency"),
                revenue.getString("transactionId"), revenue.getJSONObject("params").getString("shop")));
        assertEquals("plain", events.getJSONObject(1).getString("name"));
        assertEquals("5", events.getJSONObject(2).getString("value"));
        assertEquals("tag", events.getJSONObject(3).getString("tag"));
        assertTrue(events.getJSONObject(4).getBoolean("optionalTiming"));
        assertEquals(0, events.getJSONObject(4).getJSONObject("params").length());
        JSONObject timed = events.getJSONObject(5);
        assertEquals(2000, timed.getLong("duration"));
        assertEquals("9 1 2", timed.getString("value") + " " + timed.getJSONObject("params").getString("a") + " " + timed.getJSONObject("params").getString("b"));
        JSONObject standard = events.getJSONObject(6);
        assertEquals("purchase book x", standard.getString("name") + " " + standard.getJSONObject("params").getString("item")
                + " " + standard.getJSONObject("params").getString("extra"));
        // Seven entries: the early revenue event plus the six in the session, since the start and
        // end of the timed event make one entry.
        assertEquals(7, events.length());
    }

    @Test
    public void resultsFollowTheRules() throws Exception {
        // Before initialize a plain event fails, unlike the revenue event in the other test.
        assertEquals(kFlurryEventFailed, AnalyticsFacade.logEvent("early"));
        initialize(new AgentBuilder());
        assertEquals(kFlurryEventFailed, AnalyticsFacade.logEvent(""));
        assertEquals(kFlurryEventFailed, AnalyticsFacade.logEventWithParams(null, null));
        Map<String, String> params = new HashMap<>();
        // Eleven params give the count-exceeded result.
        for (int i = 0; i < 11; i++) {
            params.put("p" + i, "v");
        }
        assertEquals(kFlurryEventParamsCountExceeded, AnalyticsFacade.logEventWithParams("many", params));
        // Null values cannot supply the mandatory item param, which gives the mismatched result.
        assertEquals(kFlurryEventParamsMismatched, AnalyticsFacade.logStandardEvent(PURCHASE, null));
        // Ending an event that was never started only logs a message, and flush waits for it.
        AnalyticsFacade.endTimedEventWithValue("unknown", "1");
        flush();
        assertTrue(logs.contains("No timed event is open under unknown"));
        // The calls above are expected to leave exactly two entries in the next report's events.
        assertEquals(2, session(() -> { }).getJSONArray("events").length());
    }
}
