package app.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * A standard event for logStandardEvent: its name and the params it must or should carry. An app
 * makes its own Event and EventParam values.
 */
public class Event {
    public final String name;
    public final EventParam[] mandatoryParams;
    public final EventParam[] recommendedParams;

    /**
     * The arrays are stored as passed, not copied, so later changes the caller makes to them show
     * through.
     */
    public Event(String name, EventParam[] mandatoryParams, EventParam[] recommendedParams) {
        this.name = name;
        this.mandatoryParams = mandatoryParams;
        this.recommendedParams = recommendedParams;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class EventParam {
        public final String name;

        public EventParam(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The values of one standard event, under EventParam or String keys. */
    public static class EventParams {
        /**
         * Keys mix EventParam and String, and EventParam keeps Object's equals, so an EventParam
         * and a String with the same name are two separate entries.
         */
        private final Map<Object, String> params = new HashMap<>();

        public EventParams putString(EventParam param, String value) {
            params.put(param, value);
            return this;
        }

        public EventParams putString(String param, String value) {
            params.put(param, value);
            return this;
        }

        /**
         * Returns the live map, so a put after this call also shows in the returned map.
         */
        public Map getParams() {
            return params;
        }
    }
}
