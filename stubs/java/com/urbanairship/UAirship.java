package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/**
 * Stand-in for Urban Airship (a push service, not rebuilt here): takeOff keeps the options in the
 * shared instance, with a push manager of its own.
 */
public class UAirship {
    private static UAirship shared;
    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(options);
    }

    public static UAirship shared() {
        return shared;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
