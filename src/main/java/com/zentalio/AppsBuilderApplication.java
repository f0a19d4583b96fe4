/*
 * Acts as the process-wide hub for an app whose content comes from a server-supplied JSON
 * description. Push services start in onCreate from settings stored earlier. The launch activity
 * then calls init(), which resets layout flags, reads the demo and GPS switches, sets the server,
 * starts location retrieval and reports a startup mode through a callback. Most settings persist
 * in one private SharedPreferences file. The app JSON, the image request queue and loader, the app
 * id and the demo flag live in static fields shared by every activity. The mailing-list, promo,
 * beacon and auth flows report completion through listener interfaces, so callers can chain them
 * one after another.
 */
package com.zentalio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.zentalio.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that every Facebook session state change arrives in call(),
 * using the activity and listener that facebookLoginClicked saved.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * Set to true whenever facebookLoginClicked asks the session to open; facebookView reads it
     * when the session is closed.
     */
    public boolean facebookSessionStarted = false;
    public static final String AB_SHARED_PREFERENCES = "com.zentalio.AB_SHARED_PREFERENCES";
    private static final String TAG = "AppsBuilderApplication";
    /**
     * A value of 0 means not loaded yet. getAppId then parses it from the app_id string resource.
     * init sets it only in release mode.
     */
    private static int APP_ID;
    /**
     * Static, so it holds for the whole process. It is false until init runs, and getServer
     * depends on it.
     */
    private static boolean demo;
    /**
     * In release mode getServer overwrites this with the baseurl resource on every call. Only demo
     * mode keeps a value given to setServer.
     */
    private String server;
    private static final int MEMORY_CACHE = 4194304; // 4MB
    public static final String AB_BROADCAST = "com.zentalio.intent.action.broadcast";
    public static final String AB_SERVICES = "com.zentalio.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BEACONS_SERVICES = "com.zentalio.intent.action.beacons_services";
    /**
     * The request queue, loader and memory cache are created lazily on first use and then shared
     * by every activity for the life of the process.
     */
    private static RequestQueue requestImgQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * In-memory copy of the app description, mirrored in preferences under the key "json" by
     * setJsonApp.
     */
    private static JSONObject jsonApp;
    private static WebView advWebView;
    /**
     * getGoogleServicesLocationClient returns this field as it stands. It stays null unless the
     * AppsBuilderExtra call it makes assigns it.
     */
    public static LocationClient mLocationClient;
    /**
     * Holds the most recent JSON returned by getFeed.
     */
    private JSONObject feeds;
    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;
    /**
     * Intent extra key. When the launching intent carries it, init reports PUSH and skips all
     * other setup.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.zentalio.PUSH_INTENT";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /**
     * All four layout and orientation flags are instance state, not persisted. init resets each of
     * them to false on a normal start.
     */
    private boolean noLandscape;
    private MediaPlayer player;
    private boolean gpsEnabled;
    private boolean isLayoutTab;
    private boolean isLayoutTabSlide;
    private boolean isLayoutFixedMenu;
    /**
     * Saved by facebookLoginClicked because the session callback receives only the Session.
     * facebookView needs these two fields to reach the server and report the result.
     */
    private OnABAuthListener authCallback;
    private Activity activity;

    /**
     * The startup path that init reports to its listener.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH
    }

    public enum ABResult {
        SUCCESS, FAILED
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs at process start, before any activity exists, so only push settings stored by
        // earlier runs through setParseInfo and setUrbanairshipInfo apply. On a first launch both
        // lookups give empty objects.
        registerToExternalPushService(getApplicationContext());
    }

    /**
     * Starts Parse either with the stored keys or with empty strings, and then starts Urban
     * Airship only if a non-empty GCM sender is stored. Both configs come from the shared
     * preferences file through the getters below.
     */
    public void registerToExternalPushService(Context context) {
        JSONObject jsonObj = getParseInfo(context);

        // org.json drops a key that is put with a null value. For example, setParseInfo(ctx, null,
        // "k") stores {"client_key":"k"}, which has no application_id, so this takes the
        // switch-off branch.
        if (jsonObj.has("application_id")) {
            Log.i("XXX", "PARSE ENABLED");
            String PARSE_ID = jsonObj.optString("application_id");
            String PARSE_KEY = jsonObj.optString("client_key");
            Parse.initialize(context, PARSE_ID, PARSE_KEY);
            // The id comes from preferences and is an empty string if setAppsBuilderId has never
            // been called.
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();

            // Hands the Parse installation id to Utilities under the service name "parse".
            Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        } else {
            Log.i("XXX", "switch off parse");
            Parse.initialize(context, "", "");
        }

        /** URBAN AIRSHIP **/
        JSONObject jsonObjUrban = getUrbanairshipInfo(this);
        // Both checks are needed. has() is true for an empty string, and a null sender passed to
        // setUrbanairshipInfo leaves the key out entirely.
        if (jsonObjUrban.has("gcm_sender") && !TextUtils.isEmpty(jsonObjUrban.optString("gcm_sender"))) {

            Log.i("XXX", "URBAN ENABLED");
            String URBAN_SENDER = jsonObjUrban.optString("gcm_sender");
            String URBAN_KEY = jsonObjUrban.optString("app_key");
            String URBAN_SECRET = jsonObjUrban.optString("app_secret");

            // Starts from the options in the app's Airship config and overrides only the sender
            // and the development key and secret.
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
            options.gcmSender = URBAN_SENDER;
            options.developmentAppKey = URBAN_KEY;
            options.developmentAppSecret = URBAN_SECRET;
            // With inProduction false, Airship uses the development key and secret set just above.
            options.inProduction = false;

            // Room for other project numbers
            options.additionalGCMSenderIds = new String[2];
            options.additionalGCMSenderIds[0] = "GCM_SENDER_ID_1";
            options.additionalGCMSenderIds[1] = "GCM_SENDER_ID_2";

            // Take off
            UAirship.takeOff(this, options);

            PushManager pushManager = UAirship.shared().getPushManager();
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }

        }
        /** END URBAN AIRSHIP **/
    }

    /**
     * A push-opened start calls back with PUSH and changes no state. Otherwise settings are
     * applied in a fixed order before DEMO or RELEASE is reported. In both string resources read
     * here, "1" means on.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {

        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            callback.callback(ABMode.PUSH);
        } else {
            this.setAppLayoutTab(false);
            this.setAppLayoutFixedMenu(false);
            this.setAppLayoutTabSlide(false);
            this.setNoLandscape(false);
            boolean isDemo = activity.getString(R.string.demo).equals("1");
            this.setAppDemo(isDemo);
            // A null argument makes setServer fall back to the baseurl resource and persist it
            // under "server".
            this.setServer(activity, null);
            this.setGpsEnabled(activity.getString(R.string.gps).equals("1"));

            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);

            Utilities.registerDevice(activity);

            // init always stores true here, so this preference is switched on at every normal
            // start.
            this.enableBluetoothNotification(this.getApplicationContext(), true);

            if (isDemoApp()) {
                callback.callback(ABMode.DEMO);
            } else {
                // Parsed before RELEASE is reported, so APP_ID is set for whatever runs in the
                // callback. A non-numeric app_id resource throws NumberFormatException here.
                this.setAppId(activity, Integer.parseInt(activity.getString(R.string.app_id)));
                callback.callback(ABMode.RELEASE);
            }
        }

    }

    /**
     * Returns true only when the app JSON has a "beacons" array with at least one entry.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean value = false;
        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
            JSONArray beacons = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
            if (beacons.length() > 0) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Returns the shared message bar, initialized through init().
     */
    public MessageBar getAbMessageBar(Activity activity, boolean autohide) {
        MessageBar abMessageBar = MessageBar.getInstance(activity);
        // init is called on every request, not only when the instance is first obtained, so the
        // latest caller's activity and autohide value are the ones passed.
        abMessageBar.init(activity, autohide);
        return abMessageBar;
    }

    /**
     * The context is used only when the static client is still null.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean isDemo) {
        demo = isDemo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Created once, with the first activity passed in. The disk cache directory is
     * R.string.path_cache formatted with the app id string, plus "/images", under the cache folder.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            // After the first call the activity argument is ignored, because the queue and its
            // cache folder are already fixed.
            String cacheDir = String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images";
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), cacheDir)), new BasicNetwork(new HurlStack()));
            // start() launches the queue's dispatchers. Requests added before it is started would
            // not be processed.
            requestImgQueue.start();
        }

        return requestImgQueue;
    }

    /**
     * Goes through getRequestImgQueue, so the first image request also creates and starts the
     * queue.
     */
    public static void addImageRequest(Activity activity, ImageRequest request) {
        getRequestImgQueue(activity).add(request);
    }

    public static ImageLoader getImageLoader(Activity activity) {
        // The memory cache sits in front of the disk-backed queue. Both are created once and
        // reused by every later caller.
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return this.noLandscape;
    }

    public void setNoLandscape(boolean value) {
        this.noLandscape = value;
    }

    private void setGpsEnabled(Boolean enabled) {
        this.gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * Each value is committed separately. The atHome value is read back by isButtonMenuLogoutHome.
     */
    public void setButtonLogout(Context mContext, boolean enabled, boolean atHome) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", atHome).commit();
    }

    /**
     * Returns false until setButtonLogout has stored a value.
     */
    public boolean getButtonLogoutEnabled(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Persisted, so the value survives restarts. isEnabledBluetoothNotification defaults to false
     * when nothing has been stored.
     */
    public void enableBluetoothNotification(Context mContext, boolean enabled) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return this.isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean enabled) {
        this.isLayoutFixedMenu = enabled;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean enabled) {
        this.isLayoutTab = enabled;
    }

    public boolean isAppLayoutTabSlide() {
        return this.isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean enabled) {
        this.isLayoutTabSlide = enabled;
    }

    /**
     * Stores the three values as one JSON string under "urbanairship". A null value is left out of
     * the object by org.json, so a null gcm_sender makes registerToExternalPushService skip
     * Airship.
     */
    public static void setUrbanairshipInfo(Context mContext, String gcm_sender, String app_key, String app_secret) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (gcm_sender == null && app_key == null && app_secret == null) {
            editor.remove("urbanairship").commit();
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("gcm_sender", gcm_sender);
            jsonObj.put("app_key", app_key);
            jsonObj.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("urbanairship", jsonObj.toString()).commit();
    }

    /**
     * A missing entry reads as "{}", which gives an empty object.
     */
    public JSONObject getUrbanairshipInfo(Context mContext) {
        JSONObject jsonObj = null;
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        try {
            jsonObj = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Stores a JSON entry when at least one value is non-null. When both are null, the stored
     * entry is removed instead.
     */
    public static void setParseInfo(Context mContext, String application_id, String client_key) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (application_id != null || client_key != null) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("application_id", application_id);
                jsonObj.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            editor.putString("parse", jsonObj.toString()).commit();
        } else {
            editor.remove("parse").commit();
        }
    }

    /**
     * If the stored text cannot be parsed, an empty object is returned, so callers always get a
     * non-null value they can call has() on.
     */
    public JSONObject getParseInfo(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = new JSONObject();
        }
        return jsonObj;
    }

    /**
     * Stores the current time in epoch milliseconds. getTimeoutAuthentication returns -1 if
     * nothing has been stored.
     */
    public void setTimeoutAuthentication(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Clears the flag in the same call that reads it. The first call after install returns true
     * and every later call returns false, so read it once and keep the result.
     */
    public boolean isFirstStart(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        Boolean mFirstStart = settings.getBoolean("first_start", true);
        if (mFirstStart) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("first_start", false).commit();
        }
        return mFirstStart;
    }

    public static void setAppsBuilderId(Context mContext, String appsBuilderId) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", appsBuilderId).commit();
    }

    /**
     * Returns an empty string when no id has been stored.
     */
    public static String getAppsBuilderId(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("appsbuilderid", "");
    }

    public void setAppId(Activity activity, int app_id) {
        // The value is stored in the static field, so it is shared with getAppId and with every
        // instance.
        APP_ID = app_id;
    }

    /**
     * Both null and empty strings fall back to the baseurl resource. The chosen value is persisted
     * so that getServer in demo mode can recover it after a process restart.
     */
    public void setServer(Activity activity, String server_uri) {
        if (server_uri != null && !TextUtils.isEmpty(server_uri)) {
            this.server = server_uri;
        } else {
            this.server = activity.getString(R.string.baseurl);
        }

        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * In release mode this always returns the baseurl resource, whatever setServer stored. In demo
     * mode it returns the field, reloading it from preferences (default baseurl) when the field is
     * null.
     */
    public String getServer() {
        if (this.isDemoApp() == false) {
            this.server = getString(R.string.baseurl);
        } else if (this.server == null) {
            SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    /**
     * In demo mode init never calls setAppId, so the first call here parses the app_id resource.
     */
    public static int getAppId(Context context) {
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return APP_ID;
    }

    /**
     * Hands a JSON object to another screen. It is stored under a key made from the current time
     * in milliseconds, and that key is returned. Two calls in the same millisecond share a key,
     * and the second write replaces the first.
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
        String feed_id = String.valueOf(System.currentTimeMillis());
        try {
            SharedPreferences shrd = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            shrd.edit().putString(feed_id, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feed_id;
    }

    /**
     * The entry is removed as soon as it is read, so each id returned by setNextFeed can be
     * fetched only once.
     */
    public JSONObject getFeed(Activity activity, String feed_id) {
        SharedPreferences shrd = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        String sFeeds = shrd.getString(feed_id, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(feed_id).commit();

        try {
            this.feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this.feeds;
    }

    /**
     * A null argument is ignored and the earlier copy is kept. Otherwise the memory copy and the
     * "json" preference are updated together.
     */
    public static void setJsonApp(Context context, JSONObject jsonObj) {
        if (jsonObj != null) {
            jsonApp = jsonObj;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", jsonObj.toString()).commit();
        }
    }

    /**
     * Looks in memory first, then in the "json" preference, and then in the file from
     * Utilities.getCacheJsonFile. Later calls return the cached object without reading storage
     * again.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {

            SharedPreferences shrd = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            String sInfos = shrd.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }

            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // getAppId parses the resource if needed. When the result is non-zero, the loaded
            // object is written back to preferences, so the next cold start finds it there.
            if (AppsBuilderApplication.getAppId(context) != 0) {
                setJsonApp(context, jsonApp);
            }
        }

        return jsonApp;
    }

    /**
     * Set to true by facebookView when the session opens, and to false by onClickLogout.
     */
    public void setFacebookPreferences(boolean authenticated) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", authenticated).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);

    }

    /**
     * Both the yes and no paths of mailingList set this to true, so the prompt is not shown again
     * after either answer.
     */
    public void setMailingListRegistered(boolean registered) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);

    }

    /**
     * Created lazily, and one player is shared by every caller of this Application instance.
     */
    public MediaPlayer getMediaPlayer() {
        if (this.player == null) {
            this.player = new MediaPlayer();
        }
        return player;
    }

    /**
     * Returns SUCCESS only when the JSON has a "categories" array with at least one entry. Any
     * other case returns FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {

        ABResult mResult = ABResult.FAILED;

        if (jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {

            mResult = ABResult.SUCCESS;
        }

        return mResult;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }

    /**
     * Auth settings are read from pageoption.auth, and "enable" defaults to true when the auth
     * object lacks it. For example, {"pageoption":{"auth":{}}} leads to the auth check, while
     * {"pageoption":{"auth":{"enable":false}}} or no pageoption reports SUCCESS at once on the
     * calling thread.
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean backPressed) {
        JSONObject auth = null;
        boolean enable = false;

        try {
            if (json != null && json.has("pageoption")) {
                auth = json.optJSONObject("pageoption").optJSONObject("auth");
            }

            if (auth != null) {
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (auth == null || !enable) {
            listener.onAuthListener(ABResult.SUCCESS);
        } else {
            // The auth check is posted to the UI thread because it works with the given view.
            this.prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, backPressed);
                }
            });
        }
    }

    /**
     * With a null activity the runnable is dropped, and any listener waiting on it is never
     * called.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable mThread) {
        if (parent != null) {
            parent.runOnUiThread(mThread);
        }
    }

    /**
     * Hide the logout button when the page options have no authentication
     *
     * @param activity
     */
    public void checkForAuth(Activity activity) {

        JSONObject jsonApp = getJsonApp(activity);
        /**
         * DISABLE LOGOUT BUTTON IF NO AUTH OPTION IS SET
         */
        try {
            JSONObject json = jsonApp.optJSONObject("pageoption");

            if (json != null) {
                // This only switches the button off. When "auth" is present, or when pageoption is
                // missing, the stored flags are left as they were.
                if (!json.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the sign-up dialog only when the mailing-list config is enabled and this device has
     * not registered. In every other case it reports SUCCESS at once. The listener fires when the
     * user declines, or after a valid email is sent and the thanks message is tapped. An invalid
     * email shows a retry message and does not call the listener.
     */
    public void mailingList(Activity activity, final OnJobCompleteListener callback) {
        final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if (mailingList != null && mailingList.optBoolean("enable", false) && !this.getMailingListRegistered()) {
            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");

            final Runnable yesClick = new Runnable() {

                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    // The field is looked up through the activity, so it is found only if the
                    // inflated dialog view is attached to the activity's window.
                    EditText emailView = (EditText) activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();

                    EmailValidator ev = EmailValidator.getInstance();
                    // Empty input is rejected before the validator is consulted.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {

                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {

                            }
                        });
                    } else {

                        // The registered flag is set before the request is sent. The request
                        // passes no listener, so its outcome is not checked.
                        AppsBuilderApplication.this.setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = AppsBuilderApplication.this.getServer() + activity.getString(R.string.mailing_list_register);

                        data.put("email", emailSet);

                        // The email is posted to the server address plus the mailing_list_register
                        // path resource.
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };

            Runnable noClick = new Runnable() {

                @Override
                public void run() {
                    // Declining also counts as registered, which suppresses future prompts.
                    AppsBuilderApplication.this.setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // The dialog is built on the UI thread. yesClick and noClick are handed to
            // Utilities.prepareRunnableAuth as its two button actions.
            this.prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);

                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);

                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

    public interface OnSuccessListener {
        public void callback(boolean response);
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    public interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject response);
    }

    /**
     * Fetches the promo message for this app id. An empty or missing "message", or any parsing
     * error, reports SUCCESS without showing anything, so a startup chain continues in every case.
     * A non-empty message is shown as HTML, and SUCCESS is reported only when OK is tapped.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    JSONObject json = new JSONObject(response._result);
                    final String content = json.optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        // The popup is added to the activity's root content view, inside a
                        // runnable posted to that view so it runs on the UI thread.
                        final ViewGroup container = ((ViewGroup) activity.findViewById(android.R.id.content));

                        container.post(new Runnable() {

                            @Override
                            public void run() {
                                final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

                                // Inflating with a root attaches the layout to the container and
                                // returns the container, which is why the inner container is
                                // looked up afterwards. Each call adds another copy of the layout.
                                View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);

                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server is the base URL, so relative links and resources in
                                // the HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * position is an index path into the category tree. Every index but the last selects a nested
     * "child" array, and the last selects the node whose "child" is replaced. For example, [2,0]
     * sets categories[2].child[0].child. Only the in-memory app JSON changes; nothing is written
     * to preferences.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
        if (position != null && position.size() != 0) {

            try {
                JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
                int i = 0;
                // i is declared outside the loop so that it equals size()-1 when the loop ends,
                // pointing at the last index.
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the same index path as addContentToTree and returns the addressed category. For
     * example, [1] gives categories[1]. A null or empty path returns the whole app JSON. A bad
     * index or a missing "child" array returns null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
        JSONObject categoryMain = getJsonApp(activity);
        if (position != null && position.size() != 0) {

            try {
                JSONArray categories;
                int i;
                try {
                    categories = categoryMain.getJSONArray("categories");
                    i = 0;
                    for (i = 0; i < position.size() - 1; i++) {
                        categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                    }
                    categoryMain = categories.getJSONObject(position.get(i));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    categoryMain = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                categoryMain = null;
            }
        }
        return categoryMain;
    }

    /**
     * Saves the activity and listener for the session callback. It then restores a session from
     * the saved state or builds one with the given application id, and makes it the active
     * session. If no network is available, a message is shown and the listener is never called.
     */
    public void facebookLoginClicked(Activity mActivity, String applicationId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = mActivity;
        authCallback = callback;
        Session session = null;
        if (session == null) {
            // START CREATE SESSION
            if (savedInstanceState != null) {
                session = Session.restoreSession(mActivity, null, this, savedInstanceState);
            }

            if (session == null) {
                session = new Session.Builder(mActivity).setApplicationId(applicationId).build();
            }

            Session.setActiveSession(session);

            // CREATED_TOKEN_LOADED means a cached token was found, so the session can be opened
            // for reading without asking the user again.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mActivity).setCallback(this));
            }
            // END SESSION
        }

        // A fresh session is opened directly. A closed one is reopened through openActiveSession,
        // which may show the login UI because its second argument is true.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(mActivity)) {
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(mActivity).setCallback(this));
                } else {
                    Session.openActiveSession(mActivity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) mActivity.getApplication();
                app.getAbMessageBar(mActivity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Every session state change goes to facebookView.
        facebookView(session);
    }

    /**
     * When the session is open, this marks Facebook as authenticated and reports SUCCESS at once.
     * On a background thread it posts the access token to the facebook_register path for this app
     * id. The profile from the server's response is stored later and does not delay the listener.
     */
    private void facebookView(Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {
                            try {
                                JSONObject jResponse = new JSONObject(response._result);
                                // The user_profile value is stored as text, and enabledUserProfile
                                // later checks its length.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            }).start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        }
    }

    /**
     * An already closed session is left as it is, and the stored Facebook flag is not changed in
     * that case.
     */
    public void onClickLogout(Activity activity) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the local beacon table with the "beacons" array of the app JSON. Rows whose id is
     * already in the table are updated, and the rest are added. It then asks Utilities to verify
     * Bluetooth before reporting.
     */
    public void beacons(Activity activity, final OnJobCompleteListener callback) {
        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
        } else {

            JSONObject json = AppsBuilderApplication.getJsonApp(this.getApplicationContext());
            final JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {

                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();

                // This runs before the loop, so any row whose id no longer appears in the JSON
                // ends with the state this call gives it.
                dbHelper.disableAllBeacons();
                Cursor cursor = dbHelper.getAllBeacons();
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                cursor.close();

                for (int i = 0; i < ibeacons.length(); i++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(i);

                    // The id column values were boxed into the list above, and optInt gives 0 when
                    // an entry has no "id".
                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"),
                                ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"),
                                ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();

                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(boolean response) {
                        // SUCCESS is reported whatever value the Bluetooth check passes back.
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * The profile must be longer than three characters. For example, "" and "{}" give false, while
     * "{\"a\":1}" gives true.
     */
    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        return profile.length() > 3;
    }

    /**
     * Carries the request arguments and the raw response text to download listeners. The listeners
     * in this class parse _result as JSON.
     */
    static final class DownloadData {
        public Bundle _args;
        public String _result;
    }

    public interface OnAsyncDownloadCompleteListener {

        public void onAsyncDownloadComplete(DownloadData response);
    }

    public interface OnAsyncDownloadQueueCompleteListener {

        public void onAsyncDownloadComplete(Utilities.FileRequestQueue mQueue);
    }

}
