/*
 * Keeps sessions and tokens on the device alone. Opening reuses the token cached in shared
 * preferences for the application id, or makes a random one, and calls the callback at once. The
 * Facebook SDK goes through its sign-in instead.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). A session starts
 * CREATED_TOKEN_LOADED when a token for its application id is cached on the device, else CREATED.
 * Opening stands in for the sign-in: it uses the cached token, or makes and caches a new one, and
 * reports OPENED to the request's callback.
 */
public class Session implements Serializable {

    private static final String TOKEN_CACHE = "com.facebook.stub.TokenCache";
    private static final String SAVE_SESSION_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static Session activeSession;

    private transient Context context;
    private final String applicationId;
    private String accessToken;
    private SessionState state;

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        this.accessToken = tokens().getString(applicationId, null);
        this.state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    private SharedPreferences tokens() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        Session session = (Session) bundle.getSerializable(SAVE_SESSION_KEY);
        if (session != null) {
            session.context = context.getApplicationContext();
        }
        return session;
    }

    /**
     * Takes the application id from the current active session, so one must already be set; the
     * SDK's builder reads the id from the app's own settings.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).setApplicationId(activeSession.applicationId).build();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void openForRead(OpenRequest request) {
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
            tokens().edit().putString(applicationId, accessToken).commit();
        }
        state = SessionState.OPENED;
        request.callback.call(this, state, null);
    }

    public void closeAndClearTokenInformation() {
        tokens().edit().remove(applicationId).commit();
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
