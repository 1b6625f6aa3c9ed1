/*
 * Holds the providers the agent calls out to: location for reports, HTTP requests with optional
 * certificate pinning, an uncaught-exception hook, storing and uploading reports, fetching remote
 * config, activity tracking that starts and ends sessions, and a random install id. The lifecycle
 * provider dispatches beginSession and the scheduled endSession to AgentCore. endSession hands its
 * report to the reporting provider, which uploads it through the network provider. Providers reach
 * each other through the static instance, so Initializer.run() must have created it before any of
 * them is used.
 */
package agent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.analytics.GppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/** The agent's providers, created once by Initializer.run(); null before that. */
public class ServiceLocator {
    private static final String TAG = "AgentServices";
    /**
     * Volatile so that the instance Initializer sets under its lock is seen by every thread.
     */
    static volatile ServiceLocator instance;

    public final LocationProvider locationProvider = new LocationProvider();
    public final Provider sessionProvider = new Provider();
    public final Provider appStateProvider = new Provider();
    public final Provider deviceProvider = new Provider();
    public final NetworkProvider networkProvider = new NetworkProvider();
    public final CrashProvider crashProvider = new CrashProvider();
    public final Provider idProvider = new Provider();
    public final ReportingProvider reportingProvider = new ReportingProvider();
    public final ConfigProvider configProvider = new ConfigProvider();
    public final Provider eventProvider = new Provider();
    public final LifecycleProvider lifecycleProvider = new LifecycleProvider();
    public final PrivacyProvider privacyProvider = new PrivacyProvider();
    public final Provider timeZoneProvider = new Provider();
    public final Provider userPropertyProvider = new Provider();
    public final InstallProvider installProvider = new InstallProvider();

    public static ServiceLocator getInstance() {
        return instance;
    }

    /** A provider gets its settings object from ConfigValues through configure(). */
    public static class Provider {
        /**
         * Empty until configure replaces it with the shared section object.
         */
        protected JSONObject settings = new JSONObject();

        public void configure(JSONObject settings) {
            this.settings = settings;
        }
    }

    public static class LocationProvider extends Provider {
        /**
         * False until setEnabled, so no location is reported by default.
         */
        private volatile boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** The newest last-known fix while enabled and the app holds a location permission, else null. */
        Location getLastLocation() {
            Context context = ContextHolder.getContext();
            // && binds tighter than ||, so this gives null when disabled, or when neither fine nor
            // coarse permission is granted.
            if (!enabled || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // Keeps the location with the latest time across all providers: one at time 5000 beats
            // one at 2000.
            for (String provider : manager.getAllProviders()) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // A coarse permission does not cover every provider
                }
            }
            return newest;
        }
    }

    public static class NetworkProvider extends Provider {
        /**
         * Set by SslPinningAction or BackgroundSessionsAction, and read by request on whatever
         * thread calls it.
         */
        volatile boolean sslPinningEnabled;

        /**
         * Sends one request to the server that the manifest's meta-data app.analytics.server
         * names. Returns the answer's body when it is 2xx, else null (nothing sent, refused or
         * failed).
         */
        String request(String method, String path, String body) {
            // Every failure, including a missing package, a bad URL or an I/O error, ends in the
            // catch and returns null.
            try {
                Context context = ContextHolder.getContext();
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String server = metaData == null ? null : metaData.getString("app.analytics.server");
                if (server == null) {
                    Logger.info(TAG, "No server in the manifest meta-data, " + path + " not sent");
                    return null;
                }
                // The API key is URL-encoded; the install id is a UUID string, which needs no
                // encoding.
                URL url = new URL(server + path + "?apiKey=" + URLEncoder.encode(ApiKeyStore.getInstance().apiKey, "UTF-8")
                        + "&installId=" + instance.installProvider.getInstallId());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                // Method, output mode and headers are set before isPinned, because it connects,
                // and a connection rejects these settings once connected.
                connection.setDoOutput(body != null);
                connection.setRequestProperty("Content-Type", "application/json");
                if (sslPinningEnabled && !isPinned(connection)) {
                    Logger.error(TAG, "SSL pinning refused " + server + path);
                    connection.disconnect();
                    return null;
                }
                if (body != null) {
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Integer division keeps the hundreds digit: 204 passes, while 304 and 500 fail.
                if (connection.getResponseCode() / 100 != 2) {
                    Logger.warning(TAG, path + " answered " + connection.getResponseCode());
                    return null;
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        answer.write(buffer, 0, n);
                    }
                }
                return answer.toString("UTF-8");
            } catch (Exception e) {
                Logger.warning(TAG, path + " failed: " + e);
                return null;
            }
        }

        /** Connects over https only, and checks the certificates' public-key SHA-256 against the pins. */
        private boolean isPinned(HttpURLConnection connection) throws Exception {
            // A plain http connection can't be checked, so with pinning on it is refused.
            if (!(connection instanceof HttpsURLConnection)) {
                return false;
            }
            connection.connect();
            // With no sslPins in the settings, no pin can match and every request is refused.
            JSONArray pins = settings.optJSONArray("sslPins");
            // The chain passes when any one certificate's key matches any pin. A pin is the Base64
            // of the SHA-256 of the encoded public key, without line breaks.
            for (Certificate certificate : ((HttpsURLConnection) connection).getServerCertificates()) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
                String pin = Base64.encodeToString(hash, Base64.NO_WRAP);
                for (int i = 0; pins != null && i < pins.length(); i++) {
                    if (pin.equals(pins.optString(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class CrashProvider extends Provider {
        /**
         * Read when an exception arrives, so changing it after configure still takes effect.
         */
        public volatile boolean captureUncaughtExceptions = true;

        /** Installs the default uncaught-exception handler, which passes on to the one it replaces. */
        @Override
        public void configure(JSONObject settings) {
            super.configure(settings);
            // Captured at configure. The new handler records the crash first, then passes the same
            // thread and throwable on.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                if (captureUncaughtExceptions) {
                    // Runs on the thread that threw, and blocks there until the crash report is
                    // stored.
                    AgentCore.getInstance().logCrash(throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    public static class ReportingProvider extends Provider {
        /** Keeps the report after those not yet accepted; when sending, whatever is not accepted stays kept. */
        void add(JSONObject report, boolean send) {
            ApiKeyStore store = ApiKeyStore.getInstance();
            // The new report goes after the stored ones, so older reports are sent first.
            JSONArray reports = store.getReports().put(report);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < reports.length(); i++) {
                // With send false, no request is made and all are kept. Example: two stored plus
                // the new one, send true, only the first accepted: the other two stay stored in
                // order.
                if (!send || instance.networkProvider.request("POST", "/report", reports.opt(i).toString()) == null) {
                    kept.put(reports.opt(i));
                }
            }
            // The stored list is replaced by the reports that were not accepted.
            store.setReports(kept);
        }
    }

    public static class ConfigProvider extends Provider {
        /** Fetches the remote config on the agent thread and merges it into ConfigValues. */
        public void refresh() {
            // The request runs on the agent thread, so any task queued after refresh waits until
            // the answer arrives or fails.
            AgentCore.getInstance().dispatch(() -> {
                String config = instance.networkProvider.request("GET", "/config", null);
                try {
                    // A null answer (no server, non-2xx, failure or pinning refusal) leaves the
                    // config unchanged.
                    if (config != null) {
                        ConfigValues.getInstance().merge(new JSONObject(config));
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "Remote config is not a JSON object: " + e.getMessage());
                }
            });
        }
    }

    /** Starts a session with the first activity and ends it continueSessionMillis after the last one stops. */
    public static class LifecycleProvider extends Provider implements Application.ActivityLifecycleCallbacks {
        /**
         * Ends are posted to the main looper and then dispatch endSession, so the session fields
         * are still touched only on the agent thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The one pending end; replacing and removing it keeps at most one end scheduled.
         */
        private Runnable end;
        /**
         * Activities started and not yet stopped; the synchronized methods keep it consistent with
         * the pending end.
         */
        volatile int startedActivities;

        @Override
        public void configure(JSONObject settings) {
            super.configure(settings);
            ((Application) ContextHolder.getContext()).registerActivityLifecycleCallbacks(this);
        }

        /** Ends the session continueSessionMillis from now, its duration running to endElapsed. */
        synchronized void scheduleEnd(long endElapsed) {
            AgentCore agent = AgentCore.getInstance();
            // Cancels an end still pending, so a later call replaces it instead of adding a second
            // one.
            handler.removeCallbacks(end);
            // endElapsed is fixed now, so the duration stops at the last activity stop rather than
            // at the delay's end: stopped at 50,000 with a 10000 grace period, the end runs near
            // 60,000 but the duration runs to 50,000.
            end = () -> agent.dispatch(() -> agent.endSession(endElapsed, true));
            handler.postDelayed(end, agent.continueSessionMillis);
        }

        @Override
        public synchronized void onActivityStarted(Activity activity) {
            // Only the first start from zero acts. It cancels a pending end, so coming back within
            // the grace period keeps the session, because beginSession then finds it still
            // running.
            if (startedActivities++ == 0) {
                handler.removeCallbacks(end);
                AgentCore agent = AgentCore.getInstance();
                long startElapsed = SystemClock.elapsedRealtime();
                agent.dispatch(() -> agent.beginSession(false, startElapsed));
            }
        }

        @Override
        public synchronized void onActivityStopped(Activity activity) {
            // The last stop starts the grace period.
            if (--startedActivities == 0) {
                scheduleEnd(SystemClock.elapsedRealtime());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static class PrivacyProvider extends Provider {
        public void setGppInfo(GppInfo gppInfo) {
            // Stored in AgentCore's static field and read when the next report is built.
            AgentCore.setGppData(gppInfo);
        }
    }

    public static class InstallProvider extends Provider {
        /** A random id, made on first use and kept on the device. */
        synchronized String getInstallId() {
            // Kept in its own file apart from the per-key ones, so the id stays the same when the
            // API key changes.
            SharedPreferences preferences = ContextHolder.getContext().getSharedPreferences("agent.install", Context.MODE_PRIVATE);
            String installId = preferences.getString("installId", null);
            // synchronized, so two first callers can't create and store two different ids.
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                preferences.edit().putString("installId", installId).commit();
            }
            return installId;
        }
    }
}
