package app.analytics;

/** The platform that a report names; AgentBuilder.setPlatform takes one of these. */
public final class PlatformType {
    /**
     * The tests also pass other ints, such as 3, and the report carries them as given.
     */
    public static final int DEFAULT = 0;

    /**
     * Holds only int constants and is never instantiated.
     */
    private PlatformType() {
    }
}
