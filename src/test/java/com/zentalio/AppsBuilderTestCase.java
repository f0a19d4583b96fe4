package com.zentalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zentalio.server.AppsBuilderServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a new app and a running AppsBuilder server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppsBuilderTestCase {

    protected AppsBuilderApplication app;
    protected AppsBuilderServer server;

    @Before
    public void startServer() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        server = new AppsBuilderServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Launches the app, as from its icon, with this app JSON stored. */
    protected AppsBuilderMain launch(String json) throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject(json));
        return Robolectric.buildActivity(AppsBuilderMain.class, new Intent(app, AppsBuilderMain.class)).setup().get();
    }

    /** Runs the main looper, its clock with it, until the condition holds, for five seconds at most. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of that view, or null while there is none. */
    protected static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
