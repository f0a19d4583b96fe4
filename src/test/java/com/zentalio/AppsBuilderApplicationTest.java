/*
 * Tests AppsBuilderApplication's stored settings and app JSON handling on a fresh application from
 * AppsBuilderTestCase. They read the AB_SHARED_PREFERENCES file directly to see what each setter
 * stores, and build small JSON trees to check the category index paths, the feed handover and the
 * integrity rules.
 */
package com.zentalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zentalio.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderApplicationTest extends AppsBuilderTestCase {

    private SharedPreferences preferences() {
        return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void releaseServerIsTheBaseUrlAndAppIdComesFromResources() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Without setAppId, the id comes from resources and is 1.
        assertEquals(1, AppsBuilderApplication.getAppId(activity));

        app.setServer(activity, "http://elsewhere/");
        assertEquals("http://elsewhere/", preferences().getString("server", null));
        // setServer writes the "server" preference, but getServer still returns the base URL.
        assertEquals("http://localhost:8642/", app.getServer());

        app.setAppId(activity, 7);
        assertEquals(7, AppsBuilderApplication.getAppId(activity));
    }

    @Test
    public void appJsonLoadsFromThePreferenceAndIsCheckedForCategories() throws Exception {
        // The app JSON is read from the "json" preference. org.json's lenient parser accepts the
        // unquoted keys.
        preferences().edit().putString("json", "{categories:[{id:1}], beacons:[]}").commit();
        JSONObject json = AppsBuilderApplication.getJsonApp(app);
        assertEquals(1, json.getJSONArray("categories").getJSONObject(0).getInt("id"));
        // Integrity needs a non-empty categories array: an empty array or a null JSON gives
        // FAILED. A null activity is accepted for these checks.
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(null, json));
        assertFalse(AppsBuilderApplication.hasBeacons(null));

        assertEquals(ABResult.FAILED, app.checkForIntegrity(null, new JSONObject("{categories:[]}")));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(null, null));
    }

    @Test
    public void appJsonFallsBackToTheCacheFileAndIsNullWhenItDoesNotParse() throws Exception {
        File file = new File(app.getCacheDir(), "app_1/app.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "not json");
        // An unparseable cache file gives null. A valid one is loaded and also written back to the
        // "json" preference.
        assertNull(AppsBuilderApplication.getJsonApp(app));

        Files.writeString(file.toPath(), "{categories:[{id:3}]}");
        assertEquals(3, AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(0).getInt("id"));
        assertTrue(preferences().getString("json", "").contains("3"));
    }

    @Test
    public void categoryTreeFollowsTheIndexPath() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{id:0}, {id:1, child:[{id:10, child:[{id:100}, {id:101}]}]}]}"));
        // Each index picks an element of the current level's array: 1 gives categories[1], 0 gives
        // its child[0] (id 10), and 1 gives that node's child[1] (id 101).
        ArrayList<Integer> path = new ArrayList<Integer>(Arrays.asList(1, 0, 1));
        // The array becomes the child list of the node at the path, here under id 101.
        app.addContentToTree(activity, path, new JSONArray("[{id:1010}]"));

        JSONObject node = AppsBuilderApplication.getABCategory(activity, path);
        assertEquals(101, node.getInt("id"));
        assertEquals(1010, node.getJSONArray("child").getJSONObject(0).getInt("id"));
        // A null path returns the whole app JSON.
        assertEquals(AppsBuilderApplication.getJsonApp(app), AppsBuilderApplication.getABCategory(activity, null));

        // Index 5 is past the end of child, so adding does nothing and does not throw, and the
        // lookup gives null.
        ArrayList<Integer> bad = new ArrayList<Integer>(Arrays.asList(1, 5));
        app.addContentToTree(activity, bad, new JSONArray());
        assertNull(AppsBuilderApplication.getABCategory(activity, bad));
    }

    @Test
    public void feedIsHandedOverOnce() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // setNextFeed returns a key; getFeed returns the feed and removes it from the preferences,
        // so it can be read only once.
        String id = app.setNextFeed(activity, new JSONObject("{title:'news'}"));
        assertEquals("news", app.getFeed(activity, id).getString("title"));
        assertFalse(preferences().contains(id));
    }

    @Test
    public void storedSettingsKeepTheirRules() {
        // isFirstStart is true only on the first call.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));

        // A three-character profile counts as not enabled; four characters do.
        app.setUserProfile(app, "abc");
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "abcd");
        assertTrue(app.enabledUserProfile(app));

        app.setButtonLogout(app, true, false);
        assertTrue(app.getButtonLogoutEnabled(app));
        assertFalse(app.isButtonMenuLogoutHome(app));

        // The timeout is -1 until setTimeoutAuthentication stores a positive value.
        assertEquals(-1, app.getTimeoutAuthentication(app));
        app.setTimeoutAuthentication(app);
        assertTrue(app.getTimeoutAuthentication(app) > 0);
    }
}
