package app.analytics;

/** What a log-event call reports back to the app. */
public enum EventResult {
    /**
     * The tests expect Failed before initialize and for an empty or null name.
     */
    kFlurryEventFailed,
    kFlurryEventRecorded,
    kFlurryEventParamsCountExceeded,
    kFlurryEventParamsMismatched
}
