/*
 * Drives one Robolectric activity lifecycle so the analytics calls run in order: App initializes
 * the facade when the application is created, MainActivity logs events on start and on stop, and
 * the test sets the server meta-data, starts the activity, advances the main looper's fake clock,
 * then stops it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import app.analytics.AnalyticsFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/** A small app that uses the library, run under Robolectric against the server stand-in (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.App.class)
public class ExampleApp {
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            new AnalyticsFacade.AgentBuilder().setLogEnabled(true).initialize(this, "example-key");
        }
    }

    public static class MainActivity extends Activity {
        @Override
        protected void onStart() {
            super.onStart();
            AnalyticsFacade.logEvent("opened");
            // The timed event "reading" is opened here and closed under the same name in onStop.
            AnalyticsFacade.startTimedEvent("reading");
            AnalyticsFacade.UserProperties.set("plan", "pro");
        }

        @Override
        protected void onStop() {
            AnalyticsFacade.endTimedEventWithValue("reading", "chapter 1");
            AnalyticsFacade.logErrorWithThrowable("load", "could not load", new IOException("offline"), null);
            super.onStop();
        }
    }

    @Test
    public void run() throws Exception {
        // Stands for the app's manifest meta-data: the server given on the command line
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Without -Dserver, getProperty returns null and null is stored.
        metaData.putString("app.analytics.server", System.getProperty("server"));
        // Set before the activity is built, so it is in place when onStart's calls run.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper's fake clock by 3 seconds, running tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Real time passes here, unlike idleFor, giving other threads two seconds before the test
        // ends.
        Thread.sleep(2000);
    }
}
