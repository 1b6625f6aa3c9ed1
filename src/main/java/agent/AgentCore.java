/*
 * Records analytics for one app. Public calls check that the agent is initialized, capture the
 * time on the calling thread, and dispatch a task to the single agent thread, where events, errors
 * and breadcrumbs are appended or settings and user data changed. A session begins through
 * beginSession, either from startSession or from the lifecycle provider. endSession turns
 * everything gathered since the last report into one JSON report, clears the per-session records
 * and hands the report to the reporting provider. The nested Action classes are the settings and
 * user-data changes: each is a Runnable, and its change happens only when it runs.
 */
package agent;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import app.analytics.Event;
import app.analytics.EventResult;
import app.analytics.GppInfo;
import app.analytics.LogListener;
import app.analytics.Module;
import app.analytics.PlatformType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent: its settings, the user's data and what the current session records. Actions run on
 * the agent's own thread, one at a time in the order they were dispatched, and only they change
 * that state. What is recorded while no session runs goes into the next one.
 */
public class AgentCore {
    private static final String TAG = "AgentCore";
    /**
     * Sent in every report as agentVersion.
     */
    private static final String VERSION = "1.0.0";
    static AgentCore instance;
    /**
     * Non-null exactly while a session runs, so a repeated begin or end does nothing. Volatile
     * because getSessionId reads it from any thread.
     */
    static volatile String sessionId;
    /**
     * Written by setGppData from any thread and read once per report in endSession.
     */
    static volatile GppInfo gppInfo;

    /**
     * Read on the calling thread by the logging methods; while it is false they return at once and
     * dispatch nothing.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public List<Module> modules = new ArrayList<>();
    /**
     * One daemon thread runs every dispatched task in order, so the session fields below need no
     * locking, and it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "agent");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * How long after the last activity stops the session ends; 10000 gives a 10-second grace
     * period. Volatile because LifecycleProvider reads it on the main thread.
     */
    volatile long continueSessionMillis = 10000;
    /**
     * Checked only by startSession, so when false a session can still begin from an activity
     * start.
     */
    private volatile boolean includeBackgroundSessions = true;
    private boolean includeBackgroundInMetrics;
    private int platform = PlatformType.DEFAULT;
    private String userId;
    private String versionName;
    private Integer age;
    private Byte gender;
    private boolean dataSaleOptOut;
    private final Map<String, List<String>> userProperties = new LinkedHashMap<>();

    /**
     * Wall-clock start for the report, plus the elapsedRealtime start that durations are measured
     * from, so clock changes do not skew durations.
     */
    private long sessionStart;
    private long sessionStartElapsed;
    private boolean background;
    /**
     * Gathered since the last report, including while no session runs; endSession puts these very
     * arrays in the report, and clearSession replaces rather than empties them.
     */
    private JSONArray events = new JSONArray();
    private JSONArray errors = new JSONArray();
    private List<String> breadcrumbs = new ArrayList<>();
    private JSONObject sessionProperties = new JSONObject();
    private JSONObject origin;
    /**
     * An open timed event is in both maps under its id, put together in logEvent and removed
     * together in endEvent. A second timed event with the same id replaces the first in both maps,
     * while both stay in events.
     */
    private final Map<String, JSONObject> timedEvents = new HashMap<>();
    private final Map<String, Long> timedEventStarts = new HashMap<>();

    /**
     * Created on first call; synchronized so two first callers get the same instance.
     */
    public static synchronized AgentCore getInstance() {
        if (instance == null) {
            instance = new AgentCore();
        }
        return instance;
    }

    /**
     * Queues the task behind every earlier one; it runs later on the agent thread, so its effect
     * is not visible when this returns.
     */
    public void dispatch(Runnable action) {
        executor.execute(action);
    }

    public static void setLogEnabled(boolean enabled) {
        if (enabled) {
            Logger.enable();
        } else {
            Logger.disable();
        }
    }

    public static void setLogLevel(int level) {
        Logger.setLevel(level);
    }

    public static int getSessionCount() {
        return ApiKeyStore.getInstance().getSessionCount();
    }

    public static String getAgentVersionName() {
        return VERSION;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setGppData(GppInfo gpp) {
        gppInfo = gpp;
    }

    public EventResult logEventInternal(String eventId, Map parameters, boolean timed, boolean optional, String tag) {
        return logEvent(eventId, parameters, timed, optional, tag, null);
    }

    public EventResult logEventWithValue(String eventId, String value) {
        return logEvent(eventId, Collections.emptyMap(), false, false, null, value);
    }

    public EventResult logEventWithParamsAndTag(String eventId, Map parameters, String tag) {
        return logEvent(eventId, parameters, false, false, tag, null);
    }

    /**
     * Validation happens on the calling thread. The time is taken here, so the event carries the
     * call time rather than the time the queue reaches it.
     */
    private EventResult logEvent(String eventId, Map parameters, boolean timed, boolean optional, String tag, String value) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to logEvent before initialize");
            return EventResult.kFlurryEventFailed;
        }
        if (TextUtils.isEmpty(eventId)) {
            Logger.error(TAG, "Event id was empty");
            return EventResult.kFlurryEventFailed;
        }
        long time = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // The copy keeps changes the caller makes after returning out of the record; null becomes
        // an empty map.
        Map params = parameters == null ? Collections.emptyMap() : new HashMap(parameters);
        dispatch(() -> {
            // put skips nulls, so an event without value or tag simply lacks those keys; optional
            // false becomes null for the same reason.
            JSONObject event = put(new JSONObject(), "name", eventId, "params", new JSONObject(params), "time", time,
                    "value", value, "tag", tag, "optionalTiming", optional ? Boolean.TRUE : null);
            events.put(event);
            if (timed) {
                // The same JSONObject that went into events is kept here, so endEvent's changes
                // show up in the recorded event.
                timedEvents.put(eventId, event);
                timedEventStarts.put(eventId, elapsed);
            }
        });
        // The result reports only the count. With 11 parameters the caller gets the count-exceeded
        // result, and the dispatched task still records all 11.
        return params.size() > 10 ? EventResult.kFlurryEventParamsCountExceeded : EventResult.kFlurryEventRecorded;
    }

    public void endTimedEvent(String eventId, String value) {
        endEvent(eventId, value, null);
    }

    public void endTimedEventWithParams(String eventId, Map parameters, String value) {
        endEvent(eventId, value, parameters);
    }

    /** Ends the open timed event: its duration runs to now, the parameters are added and the value kept. */
    public void endEvent(String eventId, String value, Map parameters) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to endEvent before initialize");
            return;
        }
        // Taken before dispatch so the duration ends at the call, not when the task runs.
        long elapsed = SystemClock.elapsedRealtime();
        Map<Object, Object> params = parameters == null ? Collections.emptyMap() : new HashMap(parameters);
        dispatch(() -> {
            // Removing means a second end for the same id finds nothing and only logs.
            JSONObject event = timedEvents.remove(eventId);
            if (event == null) {
                Logger.warning(TAG, "No timed event is open under " + eventId);
                return;
            }
            // The start is present because both maps are filled together. Example: started at
            // elapsed 5,000 and ended at 8,250 gives duration 3250. A null value leaves the value
            // from logEvent in place, since put skips nulls.
            put(event, "duration", elapsed - timedEventStarts.remove(eventId), "value", value);
            for (Map.Entry<Object, Object> param : params.entrySet()) {
                // Adds into the params object that logEvent always creates; a key already there
                // takes the new value.
                put(event.optJSONObject("params"), param.getKey(), param.getValue());
            }
        });
    }

    public void logError(String errorId, String message, String errorClass, Map parameters, StackTraceElement[] stackTrace) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to logError before initialize");
            return;
        }
        long time = System.currentTimeMillis();
        Map params = parameters == null ? Collections.emptyMap() : new HashMap(parameters);
        dispatch(() -> recordError(errorId, message, errorClass, params, time, stackTrace));
    }

    /**
     * Runs on the agent thread. The breadcrumbs are copied, so the error keeps the trail as it
     * stood when recorded and later crumbs do not change it.
     */
    private void recordError(String errorId, String message, String errorClass, Map params, long time, StackTraceElement[] stackTrace) {
        JSONArray frames = new JSONArray();
        for (StackTraceElement frame : stackTrace) {
            frames.put(frame.toString());
        }
        errors.put(put(new JSONObject(), "id", errorId, "message", message, "class", errorClass, "params", new JSONObject(params),
                "time", time, "stack", frames, "breadcrumbs", new JSONArray(breadcrumbs)));
    }

    /**
     * Records an uncaught exception and ends the session, keeping its report for the next upload.
     * Waits for that, as the process is about to end.
     */
    void logCrash(Throwable throwable) {
        // Run inside one submitted task together with endSession, so the crash error is in the
        // report that task ends.
        ErrorAction error = new ErrorAction(this, "uncaught", System.currentTimeMillis(), throwable.getMessage(), throwable, new HashMap());
        try {
            // get() blocks the crashing thread until the report is stored. send is false, so no
            // network request is made before the process ends.
            executor.submit(() -> {
                error.run();
                endSession(SystemClock.elapsedRealtime(), false);
            }).get();
        } catch (Exception e) {
            Logger.error(TAG, "The uncaught exception was not recorded: " + e);
        }
    }

    /** Starts a session if none runs; with no activity started that is a background session. */
    public void startSession(Context context) {
        // The checks run on the agent thread, so they see the state left by every earlier task.
        dispatch(() -> {
            if (sessionId != null) {
                return;
            }
            if (!includeBackgroundSessions) {
                Logger.info(TAG, "Background sessions are off, no session started");
                return;
            }
            long startElapsed = SystemClock.elapsedRealtime();
            // true marks a session begun with no activity known to be started.
            beginSession(true, startElapsed);
            // The end is one grace period away, and the duration is fixed at startElapsed plus
            // that period: with 10000 the background session reports 10000 ms unless an activity
            // start cancels the end.
            ServiceLocator.getInstance().lifecycleProvider.scheduleEnd(startElapsed + continueSessionMillis);
        });
    }

    void beginSession(boolean inBackground, long startElapsed) {
        // A running session is kept, so an activity start during a background session continues
        // it.
        if (sessionId != null) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionStart = System.currentTimeMillis();
        sessionStartElapsed = startElapsed;
        background = inBackground;
        // Counts each session under the current API key, so ApiKeyStore must be initialized first.
        ApiKeyStore.getInstance().incrementSessionCount();
    }

    /** Ends the running session and hands its report on, to be sent now or kept for the next upload. */
    void endSession(long endElapsed, boolean send) {
        if (sessionId == null) {
            return;
        }
        ServiceLocator services = ServiceLocator.getInstance();
        JSONObject properties = new JSONObject();
        // Each property's values become a JSON array. Properties appear in the order they were
        // first set, because the map is a LinkedHashMap.
        for (Map.Entry<String, List<String>> property : userProperties.entrySet()) {
            put(properties, property.getKey(), new JSONArray(property.getValue()));
        }
        // Read once so the string and the section ids come from the same object.
        GppInfo gpp = gppInfo;
        Location location = services.locationProvider.getLastLocation();
        // put drops nulls, so an unset age, gender, user id, origin, gpp or location leaves its
        // key out. duration is elapsed time from beginSession's start to endElapsed: 1,000 to
        // 61,000 gives 60000.
        JSONObject report = put(new JSONObject(), "apiKey", ApiKeyStore.getInstance().apiKey,
                "installId", services.installProvider.getInstallId(), "agentVersion", VERSION, "sessionId", sessionId,
                "start", sessionStart, "duration", endElapsed - sessionStartElapsed, "background", background,
                "includeBackgroundInMetrics", includeBackgroundInMetrics, "platform", platform, "versionName", versionName,
                "userId", userId, "age", age, "gender", gender, "origin", origin, "sessionProperties", sessionProperties,
                "userProperties", properties, "dataSaleOptOut", dataSaleOptOut,
                "gpp", gpp == null ? null : put(new JSONObject(), "string", gpp.getGppString(), "sectionIds", new JSONArray(gpp.getSectionIds())),
                "location", location == null ? null : put(new JSONObject(), "latitude", location.getLatitude(),
                        "longitude", location.getLongitude(), "accuracy", location.getAccuracy(), "time", location.getTime()),
                "events", events, "errors", errors);
        // Cleared before the report is handed on, so tasks queued after this one belong to no
        // session until the next beginSession.
        sessionId = null;
        clearSession();
        // With send true this makes network requests on the agent thread, and every queued task
        // waits until they finish.
        services.reportingProvider.add(report, send);
    }

    /**
     * Assigns new containers rather than calling clear(), because the report just built still
     * refers to the old events, errors and session properties. Timed events still open are
     * forgotten, and their events stay in the report without a duration.
     */
    private void clearSession() {
        events = new JSONArray();
        errors = new JSONArray();
        breadcrumbs = new ArrayList<>();
        sessionProperties = new JSONObject();
        origin = null;
        timedEvents.clear();
        timedEventStarts.clear();
    }

    /**
     * With replace, the old values are dropped; otherwise new values go after the old ones.
     * Duplicates are skipped either way. Example: stored [a, b] and values [b, c, c] give [b, c]
     * with replace and [a, b, c] without.
     */
    private void putUserProperty(String property, List values, boolean replace) {
        List<String> kept = replace || !userProperties.containsKey(property) ? new ArrayList<>() : userProperties.get(property);
        for (Object value : values) {
            if (!kept.contains(value)) {
                // Each value must be a String for this cast.
                kept.add((String) value);
            }
        }
        userProperties.put(property, kept);
    }

    private void removeUserPropertyValues(String property, List values) {
        if (userProperties.containsKey(property)) {
            // Removes every listed value. The property stays even when its list becomes empty, and
            // is then reported as [].
            userProperties.get(property).removeAll(values);
        }
    }

    /** Puts each key's value that is not null. */
    private static JSONObject put(JSONObject object, Object... keysAndValues) {
        // Keys and values alternate, so the array length must be even. The try covers the whole
        // loop, so a pair org.json rejects, such as a NaN or infinite double, also drops every
        // pair after it: a revenue event priced NaN loses currency and transactionId.
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    object.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Value not recorded: " + e.getMessage());
        }
        return object;
    }

    /** An action runs on the agent thread, in the order it was dispatched. */
    static class Action implements Runnable {
        private final Runnable body;

        Action(Runnable body) {
            this.body = body;
        }

        @Override
        public void run() {
            body.run();
        }
    }

    public static class InitAction extends Action {
        public InitAction(AgentCore agent, Context context, List<Module> modules) {
            // Modules are initialized in list order, on whichever thread runs this task.
            super(() -> {
                for (Module module : modules) {
                    module.init(context);
                }
            });
        }
    }

    public static class LogListenerAction extends Action {
        public LogListenerAction(AgentCore agent, LogListener listener) {
            super(() -> Logger.setListener(listener));
        }
    }

    public static class SessionTimeoutAction extends Action {
        public SessionTimeoutAction(AgentCore agent, long millis, Runnable applied) {
            // Affects later ends only; an end already posted keeps the delay that was read when it
            // was scheduled.
            super(() -> agent.continueSessionMillis = millis);
        }
    }

    public static class ContinueSessionAction extends SessionTimeoutAction {
        public ContinueSessionAction(AgentCore agent, long millis) {
            super(agent, millis, null);
        }
    }

    public static class BackgroundSessionsAction extends Action {
        public BackgroundSessionsAction(AgentCore agent, boolean includeBackgroundSessions, boolean sslPinningEnabled) {
            super(() -> {
                agent.includeBackgroundSessions = includeBackgroundSessions;
                ServiceLocator.getInstance().networkProvider.sslPinningEnabled = sslPinningEnabled;
            });
        }
    }

    public static class SslPinningAction extends Action {
        public SslPinningAction(AgentCore agent, boolean enabled) {
            super(() -> ServiceLocator.getInstance().networkProvider.sslPinningEnabled = enabled);
        }
    }

    public static class IncludeBackgroundAction extends Action {
        public IncludeBackgroundAction(AgentCore agent, boolean includeInMetrics) {
            super(() -> agent.includeBackgroundInMetrics = includeInMetrics);
        }
    }

    public static class MetricsBackgroundAction extends IncludeBackgroundAction {
        public MetricsBackgroundAction(AgentCore agent, boolean includeInMetrics) {
            super(agent, includeInMetrics);
        }
    }

    public static class PlatformAction extends Action {
        public PlatformAction(AgentCore agent, int platform, Context context) {
            super(() -> agent.platform = platform);
        }
    }

    public static class CaptureUncaughtAction extends Action {
        public CaptureUncaughtAction(AgentCore agent, boolean capture) {
            super(() -> ServiceLocator.getInstance().crashProvider.captureUncaughtExceptions = capture);
        }
    }

    public static class ReportLocationAction extends Action {
        public ReportLocationAction(AgentCore agent, boolean reportLocation) {
            super(() -> ServiceLocator.getInstance().locationProvider.setEnabled(reportLocation));
        }
    }

    public static class UserIdAction extends Action {
        public UserIdAction(AgentCore agent, String userId) {
            super(() -> agent.userId = userId);
        }
    }

    public static class AgeAction extends Action {
        public AgeAction(AgentCore agent, int age) {
            super(() -> agent.age = age);
        }
    }

    public static class GenderAction extends Action {
        public GenderAction(AgentCore agent, byte gender) {
            super(() -> agent.gender = gender);
        }
    }

    public static class VersionNameAction extends Action {
        public VersionNameAction(AgentCore agent, String versionName) {
            super(() -> agent.versionName = versionName);
        }
    }

    public static class DataSaleAction extends Action {
        public DataSaleAction(AgentCore agent, boolean optOut) {
            super(() -> agent.dataSaleOptOut = optOut);
        }
    }

    public static class SessionOriginAction extends Action {
        public SessionOriginAction(AgentCore agent, String originName, String originDetail) {
            // Each call replaces the whole origin; a null detail leaves that key out.
            super(() -> agent.origin = put(new JSONObject(), "name", originName, "detail", originDetail));
        }
    }

    public static class AddSessionPropertyAction extends Action {
        public AddSessionPropertyAction(AgentCore agent, String name, String value) {
            // A null value puts nothing, leaving any earlier value of that name.
            super(() -> put(agent.sessionProperties, name, value));
        }
    }

    /** Asks the server to delete what it holds for this install, and drops the kept reports and the session's records. */
    public static class DeleteDataAction extends Action {
        public DeleteDataAction(AgentCore agent) {
            super(() -> {
                // Whatever the request returns, the kept reports and the current session's records
                // are cleared. The session itself and the user data stay.
                ServiceLocator.getInstance().networkProvider.request("POST", "/delete", null);
                ApiKeyStore.getInstance().setReports(new JSONArray());
                agent.clearSession();
            });
        }
    }

    public static class BreadcrumbAction extends Action {
        public BreadcrumbAction(AgentCore agent, String breadcrumb) {
            // Breadcrumbs last until the session ends and are copied into each error recorded in
            // the meantime.
            super(() -> agent.breadcrumbs.add(breadcrumb));
        }
    }

    public static class ErrorAction extends Action {
        public ErrorAction(AgentCore agent, String errorId, long time, String message, Throwable throwable, Map parameters) {
            // The class name and stack come from the throwable itself.
            super(() -> agent.recordError(errorId, message, throwable.getClass().getName(), parameters, time, throwable.getStackTrace()));
        }
    }

    public static class StandardEventAction extends Action {
        public StandardEventAction(AgentCore agent, Event event, Map parameters, long time, long elapsed) {
            // Appended with the caller's time, like logEvent's events.
            super(() -> agent.events.put(put(new JSONObject(), "name", event.name, "params", new JSONObject(parameters), "time", time)));
        }
    }

    public static class RevenueEventAction extends Action {
        public RevenueEventAction(AgentCore agent, String productName, String productId, int quantity, double price, String currency,
                                  String transactionId, Map parameters, long time, long elapsed) {
            super(() -> agent.events.put(put(new JSONObject(), "name", "revenue", "params", new JSONObject(parameters), "time", time,
                    "productName", productName, "productId", productId, "quantity", quantity, "price", price,
                    "currency", currency, "transactionId", transactionId)));
        }
    }

    public static class SetUserPropertyAction extends Action {
        public SetUserPropertyAction(AgentCore agent, String property, String value) {
            // Single-value setter: whatever the property held is replaced.
            super(() -> agent.putUserProperty(property, Collections.singletonList(value), true));
        }
    }

    public static class SetUserPropertiesAction extends Action {
        public SetUserPropertiesAction(AgentCore agent, String property, List values) {
            super(() -> agent.putUserProperty(property, values, true));
        }
    }

    public static class FlagUserPropertyAction extends Action {
        public FlagUserPropertyAction(AgentCore agent, String property) {
            // Stored as the string "true", replacing earlier values.
            super(() -> agent.putUserProperty(property, Collections.singletonList("true"), true));
        }
    }

    public static class AddUserPropertyAction extends Action {
        public AddUserPropertyAction(AgentCore agent, String property, String value) {
            // Adds to the existing values unless the value is already present.
            super(() -> agent.putUserProperty(property, Collections.singletonList(value), false));
        }
    }

    public static class AddUserPropertiesAction extends Action {
        public AddUserPropertiesAction(AgentCore agent, String property, List values) {
            super(() -> agent.putUserProperty(property, values, false));
        }
    }

    public static class RemoveUserPropertyAction extends Action {
        public RemoveUserPropertyAction(AgentCore agent, String property) {
            // Drops the property entirely, so it is left out of the next report.
            super(() -> agent.userProperties.remove(property));
        }
    }

    public static class RemoveUserPropertyValueAction extends Action {
        public RemoveUserPropertyValueAction(AgentCore agent, String property, String value) {
            super(() -> agent.removeUserPropertyValues(property, Collections.singletonList(value)));
        }
    }

    public static class RemoveUserPropertiesAction extends Action {
        public RemoveUserPropertiesAction(AgentCore agent, String property, List values) {
            super(() -> agent.removeUserPropertyValues(property, values));
        }
    }
}
