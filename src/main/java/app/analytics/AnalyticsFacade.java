/*
 * Exposes a static analytics API over the AgentCore singleton. Most calls first check the device
 * SDK level through isSdkVersionSupported, then check agent.initialized, and then wrap their
 * arguments in an action object that goes to agent.dispatch. Calls made before initialization are
 * logged at info level and dropped, not queued. Several event calls go straight to AgentCore
 * methods and return an EventResult. UserProperties follows the same check-then-dispatch pattern
 * for user property edits. AgentBuilder collects settings that initialize() pushes into the agent,
 * its service providers and the logger, and only then sets the initialized flag that the other
 * calls wait on.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import agent.AgentCore;
import agent.AgentCore.AgeAction;
import agent.AgentCore.AddSessionPropertyAction;
import agent.AgentCore.AddUserPropertiesAction;
import agent.AgentCore.AddUserPropertyAction;
import agent.AgentCore.BackgroundSessionsAction;
import agent.AgentCore.BreadcrumbAction;
import agent.AgentCore.CaptureUncaughtAction;
import agent.AgentCore.ContinueSessionAction;
import agent.AgentCore.DataSaleAction;
import agent.AgentCore.DeleteDataAction;
import agent.AgentCore.ErrorAction;
import agent.AgentCore.FlagUserPropertyAction;
import agent.AgentCore.GenderAction;
import agent.AgentCore.IncludeBackgroundAction;
import agent.AgentCore.InitAction;
import agent.AgentCore.LogListenerAction;
import agent.AgentCore.MetricsBackgroundAction;
import agent.AgentCore.PlatformAction;
import agent.AgentCore.RemoveUserPropertiesAction;
import agent.AgentCore.RemoveUserPropertyAction;
import agent.AgentCore.RemoveUserPropertyValueAction;
import agent.AgentCore.ReportLocationAction;
import agent.AgentCore.RevenueEventAction;
import agent.AgentCore.SessionOriginAction;
import agent.AgentCore.SessionTimeoutAction;
import agent.AgentCore.SetUserPropertiesAction;
import agent.AgentCore.SetUserPropertyAction;
import agent.AgentCore.SslPinningAction;
import agent.AgentCore.StandardEventAction;
import agent.AgentCore.UserIdAction;
import agent.AgentCore.VersionNameAction;
import agent.ApiKeyStore;
import agent.ConfigValues;
import agent.ContextHolder;
import agent.Initializer;
import agent.Logger;
import agent.ModuleValidator;
import agent.SdkVersionChecker;
import agent.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Declares no fields and only static members. The state it reads and changes lives in AgentCore,
 * ApiKeyStore, ConfigValues and ServiceLocator.
 */
public abstract class AnalyticsFacade {
    /**
     * Gives the same result as isSdkVersionSupported. The nested UserProperties and AgentBuilder
     * use this name, so both entry points apply the same device check.
     */
    public static boolean isAgentSupported() {
        return isSdkVersionSupported();
    }

    /**
     * Returns false on devices below JELLY_BEAN and logs an error every time it does. On such
     * devices, each gated call in this class logs once and then does nothing.
     */
    public static boolean isSdkVersionSupported() {
        if (!SdkVersionChecker.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            Logger.error("FlurryAgent", String.format(Locale.getDefault(), "Device SDK Version older than %d", Build.VERSION_CODES.JELLY_BEAN));
            return false;
        }
        return true;
    }

    /**
     * A null or empty originName is rejected with an error log before the agent is touched.
     * originDetail is passed on unchecked and may be null.
     */
    public static void setSessionOrigin(String originName, String originDetail) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (!TextUtils.isEmpty(originName)) {
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to setSessionOrigin. Flurry is not initialized");
            } else {
                agent.dispatch(new SessionOriginAction(agent, originName, originDetail));
            }
            // This return keeps a non-empty name from falling through to the error log below,
            // whether or not the agent was initialized.
            return;
        }
        Logger.error("FlurryAgent", "String originName passed to setSessionOrigin was empty.");
    }

    /**
     * Unlike most setters here, this one has no initialization check, so a listener can be
     * installed before initialize() runs.
     */
    public static void setLogListener(LogListener logListener) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        agent.dispatch(new LogListenerAction(agent, logListener));
    }

    public static void setDataSaleOptOut(boolean optOut) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setDataSaleOptOut. Flurry is not initialized");
        } else {
            agent.dispatch(new DataSaleAction(agent, optOut));
        }
    }

    /**
     * Has no initialization check. The instance from getInstance is discarded, and the flag goes
     * through the static setter instead.
     */
    public static void setLogEnabled(boolean enabled) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance();
        AgentCore.setLogEnabled(enabled);
    }

    /**
     * Like setLogEnabled, this needs no prior initialization and passes the level through the
     * static setter.
     */
    public static void setLogLevel(int level) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance();
        AgentCore.setLogLevel(level);
    }

    /**
     * Only 0, 1 and -1 are dispatched. Any other byte is dropped without a log, while the
     * uninitialized case does log first.
     */
    public static void setGender(byte gender) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setGender. Flurry is not initialized");
        } else if (gender == 0 || gender == 1 || gender == -1) {
            agent.dispatch(new GenderAction(agent, gender));
        }
    }

    /**
     * The age is dispatched as given, with no range check at this level.
     */
    public static void setAge(int age) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setAge. Flurry is not initialized");
        } else {
            agent.dispatch(new AgeAction(agent, age));
        }
    }

    /**
     * userId is passed on unchecked and may be null or empty.
     */
    public static void setUserId(String userId) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setUserId. Flurry is not initialized");
        } else {
            agent.dispatch(new UserIdAction(agent, userId));
        }
    }

    public static void setVersionName(String versionName) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setVersionName. Flurry is not initialized");
        } else {
            agent.dispatch(new VersionNameAction(agent, versionName));
        }
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setCaptureUncaughtExceptions. Flurry is not initialized");
        } else {
            agent.dispatch(new CaptureUncaughtAction(agent, capture));
        }
    }

    public static void setReportLocation(boolean reportLocation) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setReportLocation. Flurry is not initialized");
        } else {
            agent.dispatch(new ReportLocationAction(agent, reportLocation));
        }
    }

    public static void setIncludeBackgroundSessionsInMetrics(boolean include) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setIncludeBackgroundSessionsInMetrics. Flurry is not initialized");
        } else {
            agent.dispatch(new MetricsBackgroundAction(agent, include));
        }
    }

    /**
     * Values below 5000 ms are raised to 5000 before dispatch. For example, 3000 becomes 5000 and
     * 8000 passes as 8000. The builder's setter handles small values differently.
     */
    public static void setContinueSessionMillis(long millis) {
        if (!isSdkVersionSupported()) {
            return;
        }
        long effectiveMillis = 5000;
        if (millis >= effectiveMillis) {
            effectiveMillis = millis;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setContinueSessionMillis. Flurry is not initialized");
        } else {
            agent.dispatch(new ContinueSessionAction(agent, effectiveMillis));
        }
    }

    public static void setSslPinningEnabled(boolean enabled) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSslPinningEnabled. Flurry is not initialized");
        } else {
            agent.dispatch(new SslPinningAction(agent, enabled));
        }
    }

    /**
     * The name must be non-null and non-empty. The value is not checked here.
     */
    public static void addSessionProperty(String name, String value) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to addSessionProperty. Flurry is not initialized");
            } else {
                agent.dispatch(new AddSessionPropertyAction(agent, name, value));
            }
        } else {
            Logger.error("FlurryAgent", "Session property name was empty");
        }
    }

    /**
     * The delete request is dispatched only after initialization, and nothing reports back whether
     * it completed.
     */
    public static void deleteData() {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to deleteData. Flurry is not initialized");
        } else {
            agent.dispatch(new DeleteDataAction(agent));
        }
    }

    /**
     * A null or empty breadcrumb is refused with an error log. Otherwise the usual initialization
     * gate applies.
     */
    public static void logBreadcrumb(String breadcrumb) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (!TextUtils.isEmpty(breadcrumb)) {
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to logBreadcrumb. Flurry is not initialized");
            } else {
                agent.dispatch(new BreadcrumbAction(agent, breadcrumb));
            }
        } else {
            Logger.error("FlurryAgent", "Crash breadcrumb cannot be empty.");
        }
    }

    /**
     * Starts a timed event with no parameters by passing true as the third argument. The
     * EventResult from logEventInternal is discarded, and this method makes no initialization
     * check of its own.
     */
    public static void startTimedEvent(String eventId) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance().logEventInternal(eventId, Collections.emptyMap(), true, false, null);
    }

    /**
     * The parameters map is handed over as given, without a copy or a null check.
     */
    public static void startTimedEventWithParams(String eventId, Map parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance().logEventInternal(eventId, parameters, true, false, null);
    }

    /**
     * Delegates directly to AgentCore. The value may be null and is not checked here.
     */
    public static void endTimedEventWithValue(String eventId, String value) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance().endTimedEvent(eventId, value);
    }

    public static void endTimedEventWithParams(String eventId, Map parameters, String value) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance().endTimedEventWithParams(eventId, parameters, value);
    }

    /**
     * Ends an event with no extra parameters by passing null as the third argument.
     */
    public static void logEndEvent(String eventId, String value) {
        AgentCore.getInstance().endEvent(eventId, value, null);
    }

    public static void logEndEventWithParams(String eventId, String value, Map parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore.getInstance().endEvent(eventId, value, parameters);
    }

    /**
     * Matches logEvent except that the caller chooses the timed flag and the fourth argument is
     * true.
     */
    public static EventResult logTimedEventOptional(String eventId, boolean timed) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        return AgentCore.getInstance().logEventInternal(eventId, Collections.emptyMap(), timed, true, null);
    }

    /**
     * An untimed event with an empty parameter map. An unsupported device gets the failed result
     * without reaching AgentCore.
     */
    public static EventResult logEvent(String eventId) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        return AgentCore.getInstance().logEventInternal(eventId, Collections.emptyMap(), false, false, null);
    }

    public static EventResult logEventWithValue(String eventId, String value) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        return AgentCore.getInstance().logEventWithValue(eventId, value);
    }

    /**
     * A null eventId fails at once with the failed result. Null parameters only log a warning and
     * are still passed on as null.
     */
    public static EventResult logEventWithParams(String eventId, Map parameters) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventResult.kFlurryEventFailed;
        }
        if (parameters == null) {
            Logger.warning("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentCore.getInstance().logEventInternal(eventId, parameters, false, false, null);
    }

    /**
     * Uses the same null checks as logEventWithParams, then hands the tag to AgentCore unchecked.
     */
    public static EventResult logEventWithParamsAndTag(String eventId, Map parameters, String tag) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventResult.kFlurryEventFailed;
        }
        if (parameters == null) {
            Logger.warning("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentCore.getInstance().logEventWithParamsAndTag(eventId, parameters, tag);
    }

    /**
     * Uses the same checks as logEventWithParams, but lets the caller choose timing and passes
     * true as the fourth argument, like logTimedEventOptional.
     */
    public static EventResult logEventWithParamsOptionalTiming(String eventId, Map parameters, boolean timed) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        if (eventId == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventResult.kFlurryEventFailed;
        }
        if (parameters == null) {
            Logger.warning("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return AgentCore.getInstance().logEventInternal(eventId, parameters, timed, true, null);
    }

    /**
     * Unlike logErrorWithParams, this method checks none of the strings for emptiness, and the
     * parameters are always null.
     */
    public static void logErrorNoParams(String errorId, String message, String errorClass) {
        if (!isSdkVersionSupported()) {
            return;
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Leave out the leading frames that belong to this call chain
        if (stackTrace != null && stackTrace.length > 4) {
            // A trace of 4 frames or fewer is kept whole. A 10-frame trace keeps frames 4 through
            // 9, which is six elements.
            stackTrace = Arrays.copyOfRange(stackTrace, 4, stackTrace.length);
        }
        AgentCore.getInstance().logError(errorId, message, errorClass, null, stackTrace);
    }

    /**
     * Checks errorId, then message, then errorClass. The first empty one logs an error and nothing
     * is recorded. The parameters map itself is passed on uncopied.
     */
    public static void logErrorWithParams(String errorId, String message, String errorClass, Map parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (TextUtils.isEmpty(errorId)) {
            Logger.error("FlurryAgent", "String errorId passed to onError was empty.");
        } else if (TextUtils.isEmpty(message)) {
            Logger.error("FlurryAgent", "String message passed to onError was empty.");
        } else if (TextUtils.isEmpty(errorClass)) {
            Logger.error("FlurryAgent", "String errorClass passed to onError was empty.");
        } else {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Leave out the leading frames that belong to this call chain
            if (stackTrace != null && stackTrace.length > 4) {
                stackTrace = Arrays.copyOfRange(stackTrace, 4, stackTrace.length);
            }
            AgentCore.getInstance().logError(errorId, message, errorClass, parameters, stackTrace);
        }
    }

    /**
     * Copies the parameters into a fresh HashMap, so the dispatched action does not see later
     * changes to the caller's map, and a null map becomes an empty one. The copy is shallow. The
     * timestamp is taken here, at call time, and handed to the action.
     */
    public static void logErrorWithThrowable(String errorId, String message, Throwable throwable, Map parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to onError. Flurry is not initialized");
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            HashMap parametersCopy = new HashMap();
            if (parameters != null) {
                parametersCopy.putAll(parameters);
            }
            agent.dispatch(new ErrorAction(agent, errorId, currentTimeMillis, message, throwable, parametersCopy));
        }
    }

    /**
     * Matches the supplied parameters against the event's mandatory and recommended lists and
     * flattens them into a name-to-value map. The event is dispatched even when the returned
     * result reports a problem. A null event fails at once, and null eventParams only warn.
     */
    public static EventResult logStandardEvent(Event event, Event.EventParams eventParams) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        if (event == null) {
            Logger.error("FlurryAgent", "Event passed to logEvent was null.");
            return EventResult.kFlurryEventFailed;
        }
        if (eventParams == null) {
            Logger.warning("FlurryAgent", "Event parameters passed to logEvent was null.");
        }
        AgentCore agent = AgentCore.getInstance();
        if (!agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logEvent. Flurry is not initialized");
            return EventResult.kFlurryEventFailed;
        }
        // Both clocks are read on the calling thread before dispatch: wall-clock time for the
        // record, and elapsedRealtime, which is not affected by changes to the wall clock.
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Map parameters = new HashMap();
        // Each set starts full and loses a parameter as the caller supplies it, so whatever
        // remains after the loop is what was missing. Duplicates in the event's arrays collapse
        // into one set entry.
        Set missingMandatory = new HashSet(Arrays.asList(event.mandatoryParams));
        Set missingRecommended = new HashSet(Arrays.asList(event.recommendedParams));
        if (eventParams != null) {
            for (Map.Entry entry : (Set<Map.Entry>) eventParams.getParams().entrySet()) {
                Object key = entry.getKey();
                // EventParam keys are checked against the lists and stored under their name.
                // String keys are stored without any check. Keys of any other type are skipped
                // entirely.
                if (key instanceof Event.EventParam) {
                    Event.EventParam eventParam = (Event.EventParam) key;
                    if (missingMandatory.contains(eventParam)) {
                        missingMandatory.remove(eventParam);
                    } else if (missingRecommended.contains(eventParam)) {
                        missingRecommended.remove(eventParam);
                    } else {
                        Logger.debug("FlurryAgentImpl", "Log " + event.toString() + " event - not a mandatory nor recommended parameter: " + eventParam);
                    }
                    // The value is cast to String, so a non-String value throws ClassCastException
                    // here. If an EventParam and a String key share a name, whichever is iterated
                    // later overwrites the other.
                    parameters.put(eventParam.name, (String) entry.getValue());
                } else if (key instanceof String) {
                    parameters.put((String) key, (String) entry.getValue());
                }
            }
        }
        // More than 10 entries gives the count-exceeded result, but a missing mandatory parameter
        // below replaces it with the mismatched result. Example: mandatory {A}, recommended {B},
        // and the caller gives A plus two String keys. That makes 3 entries with no mandatory
        // parameter missing, so B is logged at debug level and the result is recorded.
        EventResult result = parameters.size() > 10 ? EventResult.kFlurryEventParamsCountExceeded : EventResult.kFlurryEventRecorded;
        if (!missingMandatory.isEmpty()) {
            Logger.error("FlurryAgentImpl", "Log " + event.toString() + " event - Missing mandatory parameters: " + missingMandatory);
            result = EventResult.kFlurryEventParamsMismatched;
        }
        if (!missingRecommended.isEmpty()) {
            Logger.debug("FlurryAgentImpl", "Log " + event.toString() + " event - Missing recommended parameters: " + missingRecommended);
        }
        // The event is dispatched with every collected entry, whatever the result. The result
        // informs the caller but does not stop the event.
        agent.dispatch(new StandardEventAction(agent, event, parameters, currentTimeMillis, elapsedRealtime));
        return result;
    }

    /**
     * Makes no initialization check and no argument checks, and returns the recorded result once
     * it has dispatched. The parameters are copied, as in logErrorWithThrowable, and both
     * timestamps are taken at call time.
     */
    public static EventResult logRevenueEvent(String productName, String productId, int quantity, double price, String currency, String transactionId, Map parameters) {
        if (!isSdkVersionSupported()) {
            return EventResult.kFlurryEventFailed;
        }
        AgentCore agent = AgentCore.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Map parametersCopy = new HashMap();
        if (parameters != null) {
            parametersCopy.putAll(parameters);
        }
        agent.dispatch(new RevenueEventAction(agent, productName, productId, quantity, price, currency, transactionId, parametersCopy, currentTimeMillis, elapsedRealtime));
        return EventResult.kFlurryEventRecorded;
    }

    /**
     * The instance from getInstance is discarded, and the count comes from the static getter.
     */
    public static int getSessionCount() {
        AgentCore.getInstance();
        return AgentCore.getSessionCount();
    }

    public static String getAgentVersionName() {
        AgentCore.getInstance();
        return AgentCore.getAgentVersionName();
    }

    /**
     * Returns null on unsupported devices, so callers must handle a null session id.
     */
    public static String getSessionId() {
        if (!isSdkVersionSupported()) {
            return null;
        }
        AgentCore.getInstance();
        return AgentCore.getSessionId();
    }

    /**
     * Synchronized on the class, so concurrent calls apply one after another. It needs a non-empty
     * string and a non-null, non-empty set. Each failing case logs and returns false, and true
     * means the data was handed to AgentCore. There is no initialization check.
     */
    public static synchronized boolean setGppData(String gppString, Set sectionIds) {
        if (!isSdkVersionSupported()) {
            return false;
        } else if (TextUtils.isEmpty(gppString)) {
            Logger.error("FlurryAgent", "GPP string is invalid.");
            return false;
        } else if (sectionIds != null && !sectionIds.isEmpty()) {
            AgentCore.getInstance();
            AgentCore.setGppData(new GppData(gppString, sectionIds));
            return true;
        } else {
            Logger.error("FlurryAgent", "GPP section Ids is empty.");
            return false;
        }
    }

    /**
     * Groups user-property edits. Each method checks device support, then initialization, then
     * dispatches one action whose arguments are not validated at this level.
     */
    public static abstract class UserProperties {
        public static void add(String property, String value) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
            } else {
                agent.dispatch(new AddUserPropertyAction(agent, property, value));
            }
        }

        public static void remove(String property) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
            } else {
                agent.dispatch(new RemoveUserPropertyAction(agent, property));
            }
        }

        public static void removeValue(String property, String value) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
            } else {
                agent.dispatch(new RemoveUserPropertyValueAction(agent, property, value));
            }
        }

        public static void set(String property, String value) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
            } else {
                agent.dispatch(new SetUserPropertyAction(agent, property, value));
            }
        }

        public static void flag(String property) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.flag. Flurry is not initialized");
            } else {
                agent.dispatch(new FlagUserPropertyAction(agent, property));
            }
        }

        /**
         * The values list is passed by reference, not copied, so changing it after the call may be
         * seen by the queued action. The same holds for setValues and removeValues.
         */
        public static void addValues(String property, List values) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
            } else {
                agent.dispatch(new AddUserPropertiesAction(agent, property, values));
            }
        }

        public static void setValues(String property, List values) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
            } else {
                agent.dispatch(new SetUserPropertiesAction(agent, property, values));
            }
        }

        public static void removeValues(String property, List values) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            AgentCore agent = AgentCore.getInstance();
            if (!agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
            } else {
                agent.dispatch(new RemoveUserPropertiesAction(agent, property, values));
            }
        }
    }

    /**
     * Collects settings through chained setters that return this. Nothing takes effect until
     * initialize() runs. The fields are public, so assigning them directly skips the checks in
     * setContinueSessionMillis, addModule and setGppData.
     */
    public static class AgentBuilder {
        public GppInfo gppInfo;
        public boolean logEnabled = false;
        /**
         * Defaults to the platform's WARN level when setLogLevel is never called.
         */
        public int logLevel = Log.WARN;
        /**
         * Default of 10000 ms. The setter only accepts values of 5000 or more.
         */
        public long sessionContinueMillis = 10000;
        public boolean captureUncaughtExceptions = true;
        public boolean includeBackgroundSessions = true;
        public boolean reportLocation = false;
        public boolean sslPinningEnabled = false;
        public int platform = PlatformType.DEFAULT;
        /**
         * This same list object becomes agent.modules in initialize(); it is not copied.
         */
        public List<Module> modules = new ArrayList<>();
        public boolean includeBackgroundMetrics = false;
        public boolean forceStartSession = false;

        public AgentBuilder setIncludeBackgroundMetrics(boolean include) {
            this.includeBackgroundMetrics = include;
            return this;
        }

        public AgentBuilder setReportLocation(boolean reportLocation) {
            this.reportLocation = reportLocation;
            return this;
        }

        public AgentBuilder setForceStartSession(boolean forceStart) {
            this.forceStartSession = forceStart;
            return this;
        }

        public AgentBuilder setLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public AgentBuilder setLogLevel(int level) {
            this.logLevel = level;
            return this;
        }

        /**
         * Values under 5000 are ignored and the previous value is kept. With the default, 3000
         * leaves 10000 and 7000 sets 7000. The static setter instead raises small values to 5000.
         */
        public AgentBuilder setContinueSessionMillis(long millis) {
            if (millis >= 5000) {
                this.sessionContinueMillis = millis;
            }
            return this;
        }

        public AgentBuilder setCaptureUncaughtExceptions(boolean capture) {
            this.captureUncaughtExceptions = capture;
            return this;
        }

        public AgentBuilder setIncludeBackgroundSessions(boolean include) {
            this.includeBackgroundSessions = include;
            return this;
        }

        public AgentBuilder setSslPinningEnabled(boolean enabled) {
            this.sslPinningEnabled = enabled;
            return this;
        }

        /**
         * Adds the module only if ModuleValidator accepts its canonical class name. Otherwise it
         * throws IllegalArgumentException, and a null module throws NullPointerException from
         * getClass().
         */
        public AgentBuilder addModule(Module module) {
            if (ModuleValidator.isValidModule(module.getClass().getCanonicalName())) {
                this.modules.add(module);
                return this;
            }
            throw new IllegalArgumentException("The Flurry module you have registered is invalid: " + module.getClass().getCanonicalName());
        }

        /**
         * Invalid input logs an error and leaves any earlier gppInfo in place, so the chain
         * continues without failing.
         */
        public AgentBuilder setGppData(String gppString, Set sectionIds) {
            if (TextUtils.isEmpty(gppString)) {
                Logger.error("FlurryAgent", "GPP string is invalid.");
                return this;
            } else if (sectionIds == null || sectionIds.isEmpty()) {
                Logger.error("FlurryAgent", "GPP section Ids is empty.");
                return this;
            } else {
                this.gppInfo = new GppData(gppString, sectionIds);
                return this;
            }
        }

        public AgentBuilder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        /**
         * A null or empty apiKey throws IllegalArgumentException. A call after a successful
         * initialization logs and returns without applying any setting.
         */
        public void initialize(Context context, String apiKey) {
            if (!AnalyticsFacade.isAgentSupported()) {
                return;
            }
            if (!TextUtils.isEmpty(apiKey)) {
                // The context and API key are stored before the initialized check below, so a
                // repeated call still writes them before it returns.
                ContextHolder.setContext(context);
                ApiKeyStore.getInstance().apiKey = apiKey;
                AgentCore agent = AgentCore.getInstance();
                // Builder fields are read into locals once, so setter calls on this builder during
                // the rest of this method do not change it. The exception is modules, which stays
                // the same list object.
                boolean logEnabled = this.logEnabled;
                int logLevel = this.logLevel;
                long sessionContinueMillis = this.sessionContinueMillis;
                boolean captureUncaughtExceptions = this.captureUncaughtExceptions;
                boolean includeBackgroundSessions = this.includeBackgroundSessions;
                boolean reportLocation = this.reportLocation;
                boolean sslPinningEnabled = this.sslPinningEnabled;
                int platform = this.platform;
                List<Module> modules = this.modules;
                GppInfo gppInfo = this.gppInfo;
                boolean includeBackgroundMetrics = this.includeBackgroundMetrics;
                boolean forceStartSession = this.forceStartSession;
                if (agent.initialized.get()) {
                    Logger.info("FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
                    return;
                }
                Logger.info("FlurryAgentImpl", "Initializing Flurry SDK");
                if (agent.initialized.get()) {
                    Logger.info("FlurryAgentImpl", "Overridden call to register. Flurry is already initialized");
                }
                // The modules are assigned to the agent before Initializer.run and before the init
                // action, which receives the same list.
                agent.modules = modules;
                Initializer.run();
                agent.dispatch(new InitAction(agent, context, modules));
                ConfigValues configValues = ConfigValues.getInstance();
                ServiceLocator serviceLocator = ServiceLocator.getInstance();
                // Each provider receives its matching section of ConfigValues. The whole block is
                // skipped if no ServiceLocator instance exists.
                if (serviceLocator != null) {
                    serviceLocator.locationProvider.configure(configValues.locationConfig);
                    serviceLocator.sessionProvider.configure(configValues.sessionConfig);
                    serviceLocator.appStateProvider.configure(configValues.appStateConfig);
                    serviceLocator.deviceProvider.configure(configValues.deviceConfig);
                    serviceLocator.networkProvider.configure(configValues.networkConfig);
                    serviceLocator.crashProvider.configure(configValues.crashConfig);
                    serviceLocator.idProvider.configure(configValues.idConfig);
                    serviceLocator.reportingProvider.configure(configValues.reportingConfig);
                    serviceLocator.configProvider.configure(configValues.remoteConfig);
                    serviceLocator.eventProvider.configure(configValues.eventConfig);
                    serviceLocator.lifecycleProvider.configure(configValues.lifecycleConfig);
                    serviceLocator.privacyProvider.configure(configValues.privacyConfig);
                    serviceLocator.timeZoneProvider.configure(configValues.timeZoneConfig);
                    serviceLocator.userPropertyProvider.configure(configValues.userPropertyConfig);
                    serviceLocator.installProvider.configure(configValues.installConfig);
                }
                // Runs after the providers are configured: the key store is initialized, remote
                // config is refreshed, and then the builder's location and crash settings are
                // applied to their providers.
                ApiKeyStore.getInstance().initialize();
                ServiceLocator.getInstance().configProvider.refresh();
                ServiceLocator.getInstance().locationProvider.setEnabled(reportLocation);
                ServiceLocator.getInstance().crashProvider.captureUncaughtExceptions = captureUncaughtExceptions;
                // GPP data reaches the privacy provider only if setGppData succeeded on this
                // builder.
                if (gppInfo != null) {
                    ServiceLocator.getInstance().privacyProvider.setGppInfo(gppInfo);
                }
                // Logging is switched on or off from the builder flag, and then the builder's
                // level is applied.
                if (logEnabled) {
                    Logger.enable();
                } else {
                    Logger.disable();
                }
                Logger.setLevel(logLevel);
                // The remaining settings are sent as actions in this order, ahead of setting the
                // initialized flag below.
                agent.dispatch(new SessionTimeoutAction(agent, sessionContinueMillis, null));
                agent.dispatch(new BackgroundSessionsAction(agent, includeBackgroundSessions, sslPinningEnabled));
                agent.dispatch(new PlatformAction(agent, platform, context));
                agent.dispatch(new IncludeBackgroundAction(agent, includeBackgroundMetrics));
                // Set only after all the setup above, so facade calls that check the flag are
                // refused until the init actions have been dispatched.
                agent.initialized.set(true);
                // The session is started with the application context, so a null context throws
                // NullPointerException here.
                if (forceStartSession) {
                    Logger.info("FlurryAgentImpl", "Force start session");
                    agent.startSession(context.getApplicationContext());
                }
            } else {
                throw new IllegalArgumentException("API key not specified");
            }
        }
    }
}
