package com.zentalio;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentalio.AppsBuilderApplication.ABMode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start example, left out of the test run: it does the host's part, starts the app
 * under Robolectric and prints what it shows. Run it with mvn -q test -Dtest=StartExample.
 */
public class StartExample extends AppsBuilderTestCase {

    @Test
    public void start() throws Exception {
        server.setPromo(1, "<h1>Welcome!</h1> Ten percent off this week.");
        server.addUser(1, "ann", "secret");
        File json = new File(app.getCacheDir(), "app_1/app.json");
        // A fresh cache has no app_1 folder, so it is made before the file is written.
        json.getParentFile().mkdirs();
        Files.writeString(json.toPath(), "{\"categories\": [{\"id\": 1, \"title\": \"Home\"}]}");

        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        await(() -> main.findViewById(R.id.promopopupContainer) != null && !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());

        System.out.println("Mode: " + (AppsBuilderApplication.isDemoApp() ? ABMode.DEMO : ABMode.RELEASE));
        System.out.println("Server: " + app.getServer());
        System.out.println("AppsBuilder id: " + AppsBuilderApplication.getAppsBuilderId(app));
        System.out.println("Screen:");
        print(main.findViewById(android.R.id.content));
    }

    /**
     * An invisible view is skipped together with all its children. WebView is tested before
     * ViewGroup because a WebView is itself a ViewGroup and would otherwise be walked as one.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof TextView) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
