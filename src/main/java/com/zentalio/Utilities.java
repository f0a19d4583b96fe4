/*
 * Static helpers for the app's network calls, login dialog and device state. Every request goes
 * through getRemoteFile: a new thread runs request, which reads the whole body through read and
 * hands it to the listener on that same background thread. Callbacks that touch views, such as the
 * login answer, hop back to the main thread through prepareRunnableMainThread. Server addresses
 * come from serverUrl, and most posts carry the stored appsbuilderid from withAppsBuilderId. The
 * login flow runs inflateLoginView, then prepareDialogStyle, then prepareRunnableAuth, in that
 * order, so the button handlers bind to the newly added dialog.
 */
package com.zentalio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zentalio.AppsBuilderApplication.ABResult;
import com.zentalio.AppsBuilderApplication.DownloadData;
import com.zentalio.AppsBuilderApplication.OnABAuthListener;
import com.zentalio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class Utilities {

    private static final String TAG = "Utilities";

    /**
     * A queue of finished downloads, as OnAsyncDownloadQueueCompleteListener hands it on.
     */
    public static class FileRequestQueue extends ConcurrentLinkedQueue<DownloadData> {
    }

    /**
     * On a background thread, GETs url, or POSTs data form-encoded when it is not null, and hands
     * the answer's text to listener, when there is one; _result is null when the request fails.
     * cache is false at every caller: a plain request.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data,
            final OnAsyncDownloadCompleteListener listener, boolean cache) {
        // Every call starts its own thread, so two calls give no ordering guarantee. The listener
        // runs on this thread, not the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadData response = new DownloadData();
                try {
                    // On IOException, _result stays null and the listener is still called.
                    // Listeners must therefore cope with a null answer; the ones here parse it
                    // inside a catch of Exception.
                    response._result = request(url, data);
                } catch (IOException e) {
                    Log.e(TAG, "Request failed: " + url, e);
                }
                if (listener != null) {
                    listener.onAsyncDownloadComplete(response);
                }
            }
        }).start();
    }

    private static String request(String url, HashMap<String, String> data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A null map means a GET. Any non-null map, even an empty one, turns the request into
            // a POST through setDoOutput, with an empty body when the map is empty.
            if (data != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // For example, the entries a=1 and b="x y" become "a=1&b=x+y". The pairs
                    // follow HashMap iteration order, which is not fixed.
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP error status, getInputStream throws IOException, so server errors reach
            // the listener as a null _result, just like network failures.
            return read(connection.getInputStream());
        } finally {
            // Runs only after the body has been fully read or the request has failed.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until end of stream, keeping the whole body in memory. The
            // bytes are decoded as UTF-8 whatever charset the response declares.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closes the stream even when reading fails; getCacheJsonFile depends on this for its
            // FileInputStream.
            in.close();
        }
    }

    /**
     * The server's address for a path resource that takes the app id.
     */
    private static String serverUrl(Context context, int path) {
        // The context's application must be AppsBuilderApplication, or this cast throws.
        AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
        // The path resource is a format string that receives the current app id and is appended to
        // getServer's base URL.
        return app.getServer() + String.format(context.getString(path), AppsBuilderApplication.getAppId(context));
    }

    private static HashMap<String, String> withAppsBuilderId(Context context) {
        // A new map on each call, so callers can add their own fields to it.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(context));
        return data;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Posts the device's id and stores the AppsBuilder id that the server answers.
     */
    public static void registerDevice(final Activity activity) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        getRemoteFile(activity, serverUrl(activity, R.string.register_device), data, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    // The id is stored only when the answer parses and holds appsbuilderid. A
                    // failed request or a bad answer is logged, nothing is stored and there is no
                    // retry.
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
                } catch (Exception e) {
                    Log.e(TAG, "Device not registered", e);
                }
            }
        }, false);
    }

    public static void setServiceEvent(Context context, String service, String id) {
        HashMap<String, String> data = withAppsBuilderId(context);
        data.put("service", service);
        data.put("id", id);
        // No listener is passed, so the server's answer is discarded.
        getRemoteFile(context, serverUrl(context, R.string.service_event), data, null, false);
    }

    /**
     * The app JSON cached beside the image cache, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // The folder comes from the app_id string resource, not from getAppId, so it does not
        // follow setAppId. With app id 1 the tests place the file at app_1/app.json under the
        // cache dir.
        String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
        try {
            return read(new FileInputStream(new File(context.getCacheDir(), folder + "/app.json")));
        } catch (IOException e) {
            // A missing or unreadable file gives "".
            return "";
        }
    }

    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has a null adapter and reports false. The listener runs at
        // once, on the caller's thread.
        listener.callback(adapter != null && adapter.isEnabled());
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // optJSONObject gives null when mailing_list is absent or is not an object.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    /**
     * Adds the login dialog to the activity's content. Callers look its views up from the
     * activity, so an earlier dialog is removed first.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Without this removal, findViewById would find the older dialog first, and the new
        // buttons and fields would be missed.
        View old = content.findViewById(R.id.login);
        if (old != null) {
            content.removeView(old);
        }
        View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(view);
        return view;
    }

    /**
     * Shows the dialog above the page, taking the touches that would reach the page behind it.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        // A clickable view consumes the touches, so they don't reach the views below it.
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * The yes button runs yes; the no button hides the dialog and runs no, and with backPressed
     * also finishes the activity.
     */
    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no,
            final boolean backPressed) {
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is not hidden here; for login, it stays until the server returns a
                // profile.
                yes.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hidden before no runs, so a listener that reacts to FAILED already sees the
                // dialog gone.
                view.setVisibility(View.GONE);
                no.run();
                if (backPressed) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * With a stored user profile SUCCESS comes at once. Else the login dialog asks for username and
     * password; a profile in the server's answer is stored and reports SUCCESS, any other answer
     * keeps the dialog and shows a message, and declining reports FAILED.
     */
    public static void checkForAppAuth(final Activity activity, View page, final OnABAuthListener listener, boolean backPressed) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // Per the tests, a stored profile of three characters or fewer does not count as enabled.
        if (app.enabledUserProfile(activity)) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }

        // Each call replaces any earlier login dialog, so repeated checks don't stack dialogs.
        final View view = inflateLoginView(activity);
        prepareDialogStyle(activity, view);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.login_required);
        final TextView username = (TextView) view.findViewById(R.id.username);
        final TextView password = (TextView) view.findViewById(R.id.password);
        username.setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);

        Runnable yes = new Runnable() {

            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                HashMap<String, String> data = withAppsBuilderId(activity);
                // The field texts are read on the main thread when yes is tapped, before the
                // request thread starts.
                data.put("username", username.getText().toString());
                data.put("password", password.getText().toString());
                getRemoteFile(activity, serverUrl(activity, R.string.login), data, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        JSONObject answer = null;
                        try {
                            // A missing user_profile gives null from optJSONObject, and a null or
                            // unparseable answer is caught, so both count as a failed login.
                            answer = new JSONObject(response._result).optJSONObject("user_profile");
                        } catch (Exception e) {
                            Log.e(TAG, "Login failed", e);
                        }
                        final JSONObject profile = answer;
                        if (profile != null) {
                            // The profile and the authentication timeout are stored on the request
                            // thread, before the switch to the main thread.
                            app.setUserProfile(activity, profile.toString());
                            app.setTimeoutAuthentication(activity);
                        }
                        // This callback runs on the request thread, so the view and the listener
                        // are touched only inside this main-thread Runnable.
                        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

                            @Override
                            public void run() {
                                if (profile != null) {
                                    view.setVisibility(View.GONE);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                } else {
                                    // The dialog stays open with its fields filled, so the user
                                    // can try again.
                                    app.getAbMessageBar(activity, true).show(activity.getString(R.string.login_failed), "OK", -1, null);
                                }
                            }
                        });
                    }
                }, false);
            }
        };

        Runnable no = new Runnable() {

            @Override
            public void run() {
                // Declining reports FAILED; with backPressed, prepareRunnableAuth also finishes
                // the activity.
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        prepareRunnableAuth(activity, view, yes, no, backPressed);
    }

    /**
     * Ends this device's login on the server, clears the stored user profile and hands the server's
     * answer on.
     */
    public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
        // The stored profile is cleared whatever the server answers, including when the request
        // fails and _result is null.
        getRemoteFile(activity, serverUrl(activity, R.string.logout), withAppsBuilderId(activity), new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                ((AppsBuilderApplication) activity.getApplication()).setUserProfile(activity, "");
                // callback is required here and runs on the request thread.
                callback.onAsyncDownloadComplete(response);
            }
        }, false);
    }
}
