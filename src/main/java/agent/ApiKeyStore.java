/*
 * Holds the API key and a SharedPreferences file for that key, which stores the session count and
 * the JSON array of reports not yet accepted by the server.
 */
package agent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** Keeps the API key and, once initialized, that key's storage: the session count and unsent reports. */
public class ApiKeyStore {
    static ApiKeyStore instance;

    public volatile String apiKey;
    private volatile SharedPreferences preferences;

    public static synchronized ApiKeyStore getInstance() {
        if (instance == null) {
            instance = new ApiKeyStore();
        }
        return instance;
    }

    public void initialize() {
        // apiKey and ContextHolder must be set first. Each key gets its own file, so counts and
        // reports never mix between keys.
        preferences = ContextHolder.getContext().getSharedPreferences("agent." + apiKey, Context.MODE_PRIVATE);
    }

    public int getSessionCount() {
        // 0 before initialize; the writing methods need initialize first.
        return preferences == null ? 0 : preferences.getInt("sessionCount", 0);
    }

    void incrementSessionCount() {
        preferences.edit().putInt("sessionCount", getSessionCount() + 1).commit();
    }

    JSONArray getReports() {
        try {
            // Stored text that does not parse yields an empty array.
            return new JSONArray(preferences.getString("reports", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    void setReports(JSONArray reports) {
        preferences.edit().putString("reports", reports.toString()).commit();
    }
}
