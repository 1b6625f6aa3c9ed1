package app.analytics;

import java.util.Set;

/** Global Privacy Platform consent that goes with every report. */
public interface GppInfo {
    String getGppString();

    /**
     * The set is raw; the tests pass Integer section ids, such as Set.of(2).
     */
    Set getSectionIds();
}
