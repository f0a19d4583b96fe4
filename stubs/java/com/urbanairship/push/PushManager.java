package com.urbanairship.push;

/**
 * Stand-in for Urban Airship's push manager (a push service, not rebuilt here): it keeps the user
 * notifications flag.
 */
public class PushManager {
    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
