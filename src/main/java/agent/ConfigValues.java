/*
 * Holds one JSONObject per provider section, registered by name as the fields are created, and
 * merges remote config into them. Each section object stays the same and merge only writes keys
 * into it, so whatever holds a section sees later values without being handed it again.
 */
package agent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One settings object per provider, handed to it by configure(). Remote config is a JSON object
 * whose keys name these sections (for example {"network": {"sslPins": ["..."]}}); refresh merges
 * it in place, so the providers see the new values.
 */
public class ConfigValues {
    static ConfigValues instance;

    /**
     * section() fills this during field initialization, so it must be declared before the section
     * fields; each of them is registered by the end of construction.
     */
    private final Map<String, JSONObject> sections = new HashMap<>();
    public final JSONObject locationConfig = section("location");
    public final JSONObject sessionConfig = section("session");
    public final JSONObject appStateConfig = section("appState");
    public final JSONObject deviceConfig = section("device");
    public final JSONObject networkConfig = section("network");
    public final JSONObject crashConfig = section("crash");
    public final JSONObject idConfig = section("id");
    public final JSONObject reportingConfig = section("reporting");
    public final JSONObject remoteConfig = section("remote");
    public final JSONObject eventConfig = section("event");
    public final JSONObject lifecycleConfig = section("lifecycle");
    public final JSONObject privacyConfig = section("privacy");
    public final JSONObject timeZoneConfig = section("timeZone");
    public final JSONObject userPropertyConfig = section("userProperty");
    public final JSONObject installConfig = section("install");

    public static synchronized ConfigValues getInstance() {
        if (instance == null) {
            instance = new ConfigValues();
        }
        return instance;
    }

    private JSONObject section(String name) {
        JSONObject section = new JSONObject();
        sections.put(name, section);
        return section;
    }

    /**
     * Unknown section names and values that are not objects are skipped. Keys are overwritten one
     * by one, so keys missing from the remote config stay: network {sslPins} merged with
     * {"network": {"timeout": 5}} keeps sslPins and adds timeout.
     */
    void merge(JSONObject remote) throws JSONException {
        for (Iterator<String> names = remote.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject section = sections.get(name);
            JSONObject values = remote.optJSONObject(name);
            if (section == null || values == null) {
                continue;
            }
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                section.put(key, values.get(key));
            }
        }
    }
}
