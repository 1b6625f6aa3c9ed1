/*
 * Checks that user and session data set through the facade appear in the session report, which of
 * it carries into the next session, how user-property operations combine, what location reporting
 * needs, and what deleteData removes from the server and the device.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.AgentBuilder;
import app.analytics.AnalyticsFacade.UserProperties;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Set;

public class UserDataTest extends AgentTest {
    @Test
    public void userAndSessionDataReachTheReport() throws Exception {
        // The builder's GPP data is replaced by the facade call in the session, so the report
        // carries facade and [2].
        initialize(new AgentBuilder().setPlatform(3).setGppData("builder", Set.of(1)));
        JSONObject report = session(() -> {
            AnalyticsFacade.setUserId("u1");
            AnalyticsFacade.setAge(30);
            AnalyticsFacade.setGender((byte) 1);
            // Gender 7 is not taken, so the earlier value 1 stays.
            AnalyticsFacade.setGender((byte) 7);
            AnalyticsFacade.setVersionName("2.0");
            AnalyticsFacade.addSessionProperty("screen", "home");
            AnalyticsFacade.setSessionOrigin("push", "campaign");
            AnalyticsFacade.setDataSaleOptOut(true);
            AnalyticsFacade.setGppData("facade", Set.of(2));
        });
        assertEquals("u1 30 1 2.0 3 true", String.join(" ", report.getString("userId"), report.getString("age"),
                report.getString("gender"), report.getString("versionName"), report.getString("platform"), report.getString("dataSaleOptOut")));
        assertEquals("home push campaign", report.getJSONObject("sessionProperties").getString("screen") + " "
                + report.getJSONObject("origin").getString("name") + " " + report.getJSONObject("origin").getString("detail"));
        assertEquals("facade [2]", report.getJSONObject("gpp").getString("string") + " " + report.getJSONObject("gpp").getString("sectionIds"));
        // In the next session the user id remains, while origin and session properties are
        // cleared.
        JSONObject next = session(() -> { });
        assertEquals("u1", next.getString("userId"));
        assertFalse(next.has("origin"));
        assertEquals(0, next.getJSONObject("sessionProperties").length());
    }

    @Test
    public void userPropertiesFollowTheirRules() throws Exception {
        initialize(new AgentBuilder());
        JSONObject properties = session(() -> {
            // Values act as a set per key: adding 2 again changes nothing, and after the removals
            // a holds 2 and 3. Removing b drops the key, and flag stores true.
            UserProperties.setValues("a", List.of("1", "2"));
            UserProperties.add("a", "2");
            UserProperties.addValues("a", List.of("3", "4"));
            UserProperties.removeValue("a", "1");
            UserProperties.removeValues("a", List.of("4"));
            UserProperties.set("b", "x");
            UserProperties.remove("b");
            UserProperties.flag("c");
        }).getJSONObject("userProperties");
        assertEquals("{\"a\":[\"2\",\"3\"],\"c\":[\"true\"]}", properties.toString());
    }

    @Test
    public void locationNeedsTheSettingAndAPermission() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setTime(1000);
        // The shadow location manager has this fix before initialize. With reporting on but no
        // fine-location permission, the report still has no location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        initialize(new AgentBuilder().setReportLocation(true));
        assertFalse(session(() -> { }).has("location"));
        // Once the permission is granted, the fix's latitude 48.5 reaches the report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(48.5, session(() -> { }).getJSONObject("location").getDouble("latitude"), 0);
        // Turning the setting off removes the location again, even with the permission held.
        AnalyticsFacade.setReportLocation(false);
        assertFalse(session(() -> { }).has("location"));
    }

    @Test
    public void deleteDataDropsWhatTheServerAndTheDeviceHold() throws Exception {
        initialize(new AgentBuilder());
        session(() -> { });
        // The second session's upload fails against port 1, so its report is stored on the device.
        pointAt("http://127.0.0.1:1");
        session(() -> { });
        pointAt("http://127.0.0.1:" + server.server.getAddress().getPort());
        JSONObject report = session(() -> {
            AnalyticsFacade.logEvent("before delete");
            // deleteData drops the queued event, the reports the server received and the stored
            // report, so only the current session's report arrives afterwards, with no events.
            AnalyticsFacade.deleteData();
            flush();
            assertTrue(server.reports.isEmpty());
        });
        assertEquals(1, reports().size());
        assertEquals(0, report.getJSONArray("events").length());
    }
}
