/*
 * Holds a GPP consent string and its section ids as given, and hands both back unchanged through
 * the GppInfo getters.
 */
package app.analytics;

import java.util.Set;

public class GppData implements GppInfo {
    private final String gppString;
    private final Set sectionIds;

    public GppData(String gppString, Set sectionIds) {
        this.gppString = gppString;
        this.sectionIds = sectionIds;
    }

    @Override
    public String getGppString() {
        return gppString;
    }

    @Override
    public Set getSectionIds() {
        return sectionIds;
    }
}
